// Stand-in for the ColdFusion host (not served by any registry): marks a class whose named-argument invoke glue the host generates.
package coldfusion.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GenerateCFNamedInvoke {
}
