// Stand-in for the ColdFusion host (not served by any registry): attributes reported to the request monitor.
package coldfusion.monitor.beans;

import java.util.LinkedHashMap;
import java.util.Map;

public class TagAttributeList {
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public TagAttributeList(String name, String value) {
        attributes.put(name, value);
    }

    private TagAttributeList(Map<String, String> attributes) {
        this.attributes.putAll(attributes);
    }

    /** A fresh copy of {@code list}, so adding to it leaves the original alone. */
    public static TagAttributeList getInstance(TagAttributeList list) {
        return new TagAttributeList(list.attributes);
    }

    public TagAttributeList addTagAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public Map<String, String> getTagAttributes() {
        return attributes;
    }
}
