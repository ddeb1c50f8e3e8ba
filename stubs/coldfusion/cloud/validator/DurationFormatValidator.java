// Stand-in for the ColdFusion host (not served by any registry): a present value must be a duration (ISO-8601 such as PT1M, or seconds).
package coldfusion.cloud.validator;

import coldfusion.cloud.util.FieldTypecastUtil;

public final class DurationFormatValidator implements Validator {
    public static final DurationFormatValidator INSTANCE = new DurationFormatValidator();

    private DurationFormatValidator() {
    }

    @Override
    public void validate(String field, Object value) {
        try {
            FieldTypecastUtil.INSTANCE.getDurationProperty(value);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Field '" + field + "': " + ex.getMessage(), ex);
        }
    }
}
