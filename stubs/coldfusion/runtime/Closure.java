// Stand-in for the ColdFusion host (not served by any registry): a CFML closure the host can call with arguments.
package coldfusion.runtime;

@FunctionalInterface
public interface Closure {
    Object call(Object... args);
}
