// Stand-in for the ColdFusion host (not served by any registry): calls one method of a target with named arguments.
package coldfusion.runtime;

import java.util.Map;

@FunctionalInterface
public interface NamedMethodInvoker<T> {
    Object invoke(T target, Map args) throws Throwable;
}
