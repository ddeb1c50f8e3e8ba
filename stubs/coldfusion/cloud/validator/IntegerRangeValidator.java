// Stand-in for the ColdFusion host (not served by any registry): a present value must be an integer within [min, max] (null = no bound).
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;

public class IntegerRangeValidator implements Validator {
    private final String field;
    private final Integer min;
    private final Integer max;

    public IntegerRangeValidator(String field, Integer min, Integer max) {
        this.field = field;
        this.min = min;
        this.max = max;
    }

    @Override
    public void validate(String field, Object value) {
        if (value == null) {
            return;
        }
        String name = this.field != null ? this.field : field;
        int number;
        try {
            number = Cast._int(value, false);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Field '" + name + "' must be an integer: " + ex.getMessage(), ex);
        }
        if ((min != null && number < min) || (max != null && number > max)) {
            throw new IllegalArgumentException("Field '" + name + "' must be " + (min != null ? "at least " + min : "")
                    + (min != null && max != null ? " and " : "") + (max != null ? "at most " + max : "") + ", got " + number);
        }
    }
}
