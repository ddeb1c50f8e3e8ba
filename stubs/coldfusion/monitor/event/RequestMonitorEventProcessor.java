// Stand-in for the ColdFusion host (not served by any registry): request monitor events; no monitor here, so they are no-ops.
package coldfusion.monitor.event;

import java.util.Map;

public final class RequestMonitorEventProcessor {
    private RequestMonitorEventProcessor() {
    }

    public static void onFunctionStart(String functionName, boolean isCloudFunction) {
    }

    public static void onFunctionEnd(String functionName, Object result, Map<String, String> tagAttributes,
            boolean isCloudFunction) {
    }
}
