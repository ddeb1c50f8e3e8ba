// Stand-in for the ColdFusion host (not served by any registry): method name (ignoring case, as in CFML) -> invoker.
package coldfusion.runtime;

import java.util.TreeMap;

public class InvokeNamedMethodInvocationMap<T> extends TreeMap<String, NamedMethodInvoker<T>> {
    public InvokeNamedMethodInvocationMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
