// Stand-in for the ColdFusion host (not served by any registry): holds the error for a method call a Java object does not support.
package coldfusion.runtime;

public abstract class CfJspPage {
    public static class UnsupportedBaseTypeException extends RuntimeException {
        public UnsupportedBaseTypeException(String method, Object target) {
            super("The method " + method + " with the given arguments is not supported on "
                    + (target == null ? "null" : target.getClass().getName()));
        }
    }
}
