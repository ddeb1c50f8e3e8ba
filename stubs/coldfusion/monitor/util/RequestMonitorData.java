// Stand-in for the ColdFusion host (not served by any registry): request monitor data of the current request (none kept here).
package coldfusion.monitor.util;

public class RequestMonitorData {
    private static final RequestMonitorData CURRENT = new RequestMonitorData();

    public static RequestMonitorData getCurrent() {
        return CURRENT;
    }
}
