/*
 * Maps the two input keys for receiving deferred Service Bus messages, a single sequence number or
 * a list of them, onto an SBReceiveDeferredMessageProperties holder through a lazily created
 * singleton table. Neither entry has validators, so FieldTypecastUtil's conversion is the only
 * check.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.List;
import java.util.stream.Collectors;

public class SBReceiveDeferredMessageMetadata {
    static volatile SBReceiveDeferredMessageMetadata instance = null;

    ConsumerMap<SBReceiveDeferredMessageProperties> consumerMap = new ConsumerMap<SBReceiveDeferredMessageProperties>();

    /**
     * Same double-checked lazy creation as the other metadata classes; the volatile field
     * publishes the filled table to other threads.
     */
    public static SBReceiveDeferredMessageMetadata getInstance() {
        if (instance == null) {
            synchronized (SBReceiveDeferredMessageMetadata.class) {
                if (instance == null)
                    instance = new SBReceiveDeferredMessageMetadata();
            }
        }
        return instance;
    }

    private SBReceiveDeferredMessageMetadata() {
        // Stored into a primitive long field through getLongProperty.
        consumerMap.put("sequenceNumber", new ConsumerValidator<SBReceiveDeferredMessageProperties>(
            (filler,
                val) -> filler.setSequenceNumber(FieldTypecastUtil.INSTANCE.getLongProperty(val)),
            null));
        // The list is cast to List<?> so it can be streamed, and each element is converted on its
        // own with getLongProperty; a three-element input yields a three-element List<Long> in the
        // same order.
        consumerMap.put("sequenceNumberList", new ConsumerValidator<SBReceiveDeferredMessageProperties>(
            (filler,
                val) -> filler.setSequenceNumberList(((List<?>) FieldTypecastUtil.INSTANCE.getListProperty(val)).stream()
                    .map(FieldTypecastUtil.INSTANCE::getLongProperty).collect(Collectors.toList())),
            null));
    }

    public ConsumerMap<SBReceiveDeferredMessageProperties> getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap<SBReceiveDeferredMessageProperties> consumerMap) {
        this.consumerMap = consumerMap;
    }
}
