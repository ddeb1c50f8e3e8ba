// Stand-in for the ColdFusion host (not served by any registry): a host log, written through System.Logger.
package coldfusion.log;

public class Logger {
    private final System.Logger log;

    Logger(String name) {
        this.log = System.getLogger(name);
    }

    public void debug(String message) {
        log.log(System.Logger.Level.DEBUG, message);
    }
}
