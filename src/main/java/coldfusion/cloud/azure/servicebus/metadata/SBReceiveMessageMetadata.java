/*
 * Keeps one lazily created, shared table that maps the receive-call keys receiveMode,
 * serverWaitTime and maxMessageCount to setters on SBReceiveMessageProperties. Values are
 * converted by FieldTypecastUtil, and no entry carries validators.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

public class SBReceiveMessageMetadata {
    static volatile SBReceiveMessageMetadata instance = null;

    ConsumerMap<SBReceiveMessageProperties> consumerMap = new ConsumerMap<SBReceiveMessageProperties>();

    /**
     * Double-checked locking on the class; the volatile instance field lets other threads see the
     * filled table once it is published.
     */
    public static SBReceiveMessageMetadata getInstance() {
        if (instance == null) {
            synchronized (SBReceiveMessageMetadata.class) {
                if (instance == null)
                    instance = new SBReceiveMessageMetadata();
            }
        }
        return instance;
    }

    private SBReceiveMessageMetadata() {
        // receiveMode is stored as the converted string; no mapping to a receive-mode type happens
        // in this table.
        consumerMap.put(
            "receiveMode",
            new ConsumerValidator<SBReceiveMessageProperties>(
                (filler,
                    val) -> filler
                    .setReceiveMode(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
                null));

        // Both numeric settings land in int fields via getIntegerProperty; any int field that no
        // entry sets keeps Java's default of 0.
        consumerMap.put(
            "serverWaitTime",
            new ConsumerValidator<SBReceiveMessageProperties>(
                (filler,
                    val) -> filler.setServerWaitTime(FieldTypecastUtil.INSTANCE.getIntegerProperty(val)),
                null));

        consumerMap.put(
            "maxMessageCount",
            new ConsumerValidator<SBReceiveMessageProperties>(
                (filler,
                    val) -> filler.setMaxMessageCount(FieldTypecastUtil.INSTANCE.getIntegerProperty(val)),
                null));
    }

    public ConsumerMap<SBReceiveMessageProperties> getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap<SBReceiveMessageProperties> consumerMap) {
        this.consumerMap = consumerMap;
    }
}
