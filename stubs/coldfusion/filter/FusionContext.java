// Stand-in for the ColdFusion host (not served by any registry): the context of the current CFML request, one per thread.
package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;

public class FusionContext implements Cloneable {
    private static final ThreadLocal<FusionContext> CURRENT = ThreadLocal.withInitial(FusionContext::new);

    public NeoPageContext pageContext = new NeoPageContext();
    public Scope hiddenScope = new Scope();

    public FusionContext() {
        pageContext.setFusionContext(this);
    }

    /** The current thread's context; a thread outside any request gets a fresh default one. */
    public static FusionContext getCurrent() {
        return CURRENT.get();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
