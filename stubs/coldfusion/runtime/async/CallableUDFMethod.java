// Stand-in for the ColdFusion host (not served by any registry): a task that calls a CFML closure with given arguments.
package coldfusion.runtime.async;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Closure;
import coldfusion.runtime.NeoPageContext;

import java.util.concurrent.Callable;

public class CallableUDFMethod implements Callable<Object> {
    private final Closure closure;
    private final Object[] args;

    public CallableUDFMethod(Closure closure, Object[] args, FusionContext fusionContext, NeoPageContext pageContext,
            RequestMonitorData requestMonitorData) {
        this.closure = closure;
        this.args = args;
    }

    @Override
    public Object call() {
        return closure.call(args);
    }
}
