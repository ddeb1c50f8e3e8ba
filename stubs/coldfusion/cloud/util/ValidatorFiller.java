// Stand-in for the ColdFusion host (not served by any registry): fills an object from a CFML struct through a ConsumerMap.
package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.Map;

public final class ValidatorFiller {
    public static final ValidatorFiller INSTANCE = new ValidatorFiller();

    private ValidatorFiller() {
    }

    /**
     * For each field of the consumer map: looks the value up in {@code values} (keys case-insensitive, as in a
     * CFML struct), runs the field's validators (a missing key reaches them as null), and when a value is present
     * applies the field's consumer to {@code target}. Failures are IllegalArgumentExceptions naming the field.
     */
    public <T> void fillObject(T target, Map values, ConsumerMap<T> consumerMap) {
        for (Map.Entry<String, ConsumerValidator<T>> entry : consumerMap.entrySet()) {
            String field = entry.getKey();
            ConsumerValidator<T> consumerValidator = entry.getValue();
            Object value = lookup(values, field);
            if (consumerValidator.getValidators() != null) {
                for (Validator validator : consumerValidator.getValidators()) {
                    validator.validate(field, value);
                }
            }
            if (value != null) {
                try {
                    consumerValidator.getConsumer().accept(target, value);
                } catch (RuntimeException ex) {
                    throw new IllegalArgumentException("Invalid value for field '" + field + "': " + ex.getMessage(), ex);
                }
            }
        }
    }

    private static Object lookup(Map values, String field) {
        if (values == null) {
            return null;
        }
        Object value = values.get(field);
        if (value != null) {
            return value;
        }
        for (Object o : values.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey() instanceof String key && key.equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        return null;
    }
}
