// Stand-in for the ColdFusion host (not served by any registry): a present value must be an array (or comma list) of allowed values.
package coldfusion.cloud.validator;

import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Items are compared ignoring case, as the module's consumer of such a list does. */
public class EnumListValidator implements Validator {
    private final Set<String> allowed;
    private final String field;

    public EnumListValidator(Set<String> allowed, String field) {
        this.allowed = allowed;
        this.field = field;
    }

    @Override
    public void validate(String field, Object value) {
        if (value == null) {
            return;
        }
        String name = this.field != null ? this.field : field;
        List<String> items;
        try {
            items = FieldTypecastUtil.INSTANCE.getStringListProperty(value);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Field '" + name + "' must be an array of " + new TreeSet<>(allowed), ex);
        }
        for (String item : items) {
            if (allowed.stream().noneMatch(a -> a.equalsIgnoreCase(item))) {
                throw new IllegalArgumentException("Invalid value '" + item + "' in field '" + name
                        + "'; allowed values: " + new TreeSet<>(allowed));
            }
        }
    }
}
