// Stand-in for the ColdFusion host (not served by any registry): a field's consumer (applies the value to the target) and its validators.
package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.List;
import java.util.function.BiConsumer;

public class ConsumerValidator<T> {
    private final BiConsumer<T, Object> consumer;
    private final List<? extends Validator> validators;

    public ConsumerValidator(BiConsumer<T, Object> consumer, List<? extends Validator> validators) {
        this.consumer = consumer;
        this.validators = validators;
    }

    BiConsumer<T, Object> getConsumer() {
        return consumer;
    }

    List<? extends Validator> getValidators() {
        return validators;
    }
}
