// Stand-in for the ColdFusion host (not served by any registry): a CFML variable scope.
package coldfusion.runtime;

public class Scope implements Cloneable {
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
