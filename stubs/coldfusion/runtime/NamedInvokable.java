// Stand-in for the ColdFusion host (not served by any registry): an object CFML calls by method name with named arguments.
package coldfusion.runtime;

import java.util.Map;

import javax.servlet.jsp.PageContext;

public interface NamedInvokable {
    Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable;
}
