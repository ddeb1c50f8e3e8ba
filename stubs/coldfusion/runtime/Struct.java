// Stand-in for the ColdFusion host (not served by any registry): the CFML struct, a map with case-insensitive string keys.
package coldfusion.runtime;

import java.util.TreeMap;

/** Keys compare ignoring case: get("LABEL") finds "label"; a key keeps the spelling it was first put with. */
public class Struct extends TreeMap<String, Object> {
    public Struct() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
