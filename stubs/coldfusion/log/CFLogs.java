// Stand-in for the ColdFusion host (not served by any registry): the host's logs.
package coldfusion.log;

public final class CFLogs {
    public static final Logger SERVER_LOG = new Logger("coldfusion.server");

    private CFLogs() {
    }
}
