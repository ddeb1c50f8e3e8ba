// Stand-in for the ColdFusion host (not served by any registry): the named arguments of a CFML method call.
package coldfusion.runtime;

import java.util.Map;

public class ArgumentCollection extends Struct {
    /** Takes from {@code args} the value of each of {@code names}, looked up ignoring case. */
    public ArgumentCollection(String[] names, Map args) {
        if (args == null) {
            return;
        }
        for (String name : names) {
            for (Object o : args.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                if (entry.getKey() instanceof String key && key.equalsIgnoreCase(name)) {
                    put(name, entry.getValue());
                    break;
                }
            }
        }
    }
}
