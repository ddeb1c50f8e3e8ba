// Stand-in for the ColdFusion host (not served by any registry): a present value must be one of the allowed values (exact match).
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;

import java.util.Set;
import java.util.TreeSet;

public class EnumValidator implements Validator {
    private final Set<String> allowed;
    private final String field;

    public EnumValidator(Set<String> allowed, String field) {
        this.allowed = allowed;
        this.field = field;
    }

    @Override
    public void validate(String field, Object value) {
        if (value == null) {
            return;
        }
        String name = this.field != null ? this.field : field;
        String text;
        try {
            text = Cast._String(value);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Field '" + name + "' must be one of " + new TreeSet<>(allowed), ex);
        }
        if (!allowed.contains(text)) {
            throw new IllegalArgumentException("Invalid value '" + text + "' for field '" + name
                    + "'; allowed values: " + new TreeSet<>(allowed));
        }
    }
}
