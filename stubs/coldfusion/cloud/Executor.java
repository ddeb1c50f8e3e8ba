// Stand-in for the ColdFusion host (not served by any registry): the host's shared thread pool (cached, daemon threads).
package coldfusion.cloud;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Executor {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "cf-cloud-executor-" + COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private Executor() {
    }

    public static ExecutorService getInstance() {
        return POOL;
    }
}
