// Stand-in for the ColdFusion host (not served by any registry): a present value must be a struct whose values an AMQP application property can carry.
package coldfusion.cloud.validator;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/** Allowed values: null, String, Boolean, Byte, Short, Integer, Long, Float, Double, Character, UUID, Date, byte[], and structs (Maps). */
public final class AMQPMessagePropertiesValidator implements Validator {
    public static final AMQPMessagePropertiesValidator INSTANCE = new AMQPMessagePropertiesValidator();

    private AMQPMessagePropertiesValidator() {
    }

    @Override
    public void validate(String field, Object value) {
        if (value == null) {
            return;
        }
        if (!(value instanceof Map<?, ?> properties)) {
            throw new IllegalArgumentException("Field '" + field + "' must be a struct");
        }
        for (Map.Entry<?, ?> entry : properties.entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                throw new IllegalArgumentException("Field '" + field + "': property name '" + entry.getKey() + "' is not a string");
            }
            Object v = entry.getValue();
            boolean allowed = v == null || v instanceof String || v instanceof Boolean || v instanceof Byte
                    || v instanceof Short || v instanceof Integer || v instanceof Long || v instanceof Float
                    || v instanceof Double || v instanceof Character || v instanceof UUID || v instanceof Date
                    || v instanceof byte[] || v instanceof Map;
            if (!allowed) {
                throw new IllegalArgumentException("Field '" + field + "': property '" + entry.getKey()
                        + "' has a value of type " + v.getClass().getName() + ", which an AMQP application property cannot carry");
            }
        }
    }
}
