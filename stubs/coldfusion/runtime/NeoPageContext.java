// Stand-in for the ColdFusion host (not served by any registry): the page context of a CFML request.
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

public class NeoPageContext implements Cloneable {
    private FusionContext fusionContext;

    public void setFusionContext(FusionContext fusionContext) {
        this.fusionContext = fusionContext;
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
