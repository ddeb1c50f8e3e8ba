// Stand-in for the ColdFusion host (not served by any registry): a present value must be a non-blank string.
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;

public final class NonEmptyStringValidator implements Validator {
    public static final NonEmptyStringValidator INSTANCE = new NonEmptyStringValidator();

    private NonEmptyStringValidator() {
    }

    @Override
    public void validate(String field, Object value) {
        if (value == null) {
            return;
        }
        String text;
        try {
            text = Cast._String(value);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Field '" + field + "' must be a string", ex);
        }
        if (text.isBlank()) {
            throw new IllegalArgumentException("Field '" + field + "' must not be empty");
        }
    }
}
