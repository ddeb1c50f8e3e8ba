/*
 * Provides one shared, lazily created table that maps send-message request fields to setters on a
 * Service Bus Message, plus the helper that prepares custom properties. The messageProperties
 * entry converts its input to a string-keyed map and runs it through
 * constructSendMessageProperties before calling setProperties. That helper serializes struct-like
 * values to JSON text and copies every other value as it is. messageBody is required through
 * NotNullValidator; the other keys have no validators and are converted with FieldTypecastUtil.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.AMQPMessagePropertiesValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;

import com.microsoft.azure.servicebus.Message;
import com.microsoft.azure.servicebus.MessageBody;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SBSendMessageMetadata {

    static volatile SBSendMessageMetadata instance = null;

    ConsumerMap<Message> consumerMap = new ConsumerMap<Message>();

    /**
     * Double-checked locking; the volatile instance field publishes the filled table safely to
     * other threads.
     */
    public static SBSendMessageMetadata getInstance() {
        if (instance == null) {
            synchronized (SBSendMessageMetadata.class) {
                if (instance == null)
                    instance = new SBSendMessageMetadata();
            }
        }
        return instance;
    }

    private SBSendMessageMetadata() {
        // The raw value is wrapped by fromValueData with no FieldTypecastUtil conversion; only the
        // null check applies.
        consumerMap.put(
            "messageBody",
            new ConsumerValidator<Message>(
                (filler,
                    val) -> filler.setMessageBody(MessageBody.fromValueData(val)),
                Arrays.asList(new Validator[] { NotNullValidator.INSTANCE })));

        // AMQPMessagePropertiesValidator is attached to this entry, and the lambda then works on
        // the converted map rather than the raw value.
        consumerMap.put(
            "messageProperties",
            new ConsumerValidator<Message>(
                (filler, val) -> {
                    Map<String, Object> properties = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
                    filler.setProperties(constructSendMessageProperties(properties));

                },
                Arrays.asList(new Validator[] { AMQPMessagePropertiesValidator.INSTANCE })));

        consumerMap.put(
            "label",
            new ConsumerValidator<Message>(
                (filler, val) -> filler.setLabel(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
                null));

        consumerMap.put(
            "correlationId",
            new ConsumerValidator<Message>(
                (filler,
                    val) -> filler.setCorrelationId(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
                null));

        consumerMap.put(
            "replyTo",
            new ConsumerValidator<Message>(
                (filler, val) -> filler.setReplyTo(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
                null));

        consumerMap.put(
            "to",
            new ConsumerValidator<Message>(
                (filler, val) -> filler.setTo(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
                null));

        consumerMap.put(
            "contentType",
            new ConsumerValidator<Message>(
                (filler, val) -> filler.setContentType(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
                null));

        consumerMap.put(
            "messageId",
            new ConsumerValidator<Message>(
                (filler, val) -> filler.setMessageId(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
                null));

        // The key is spelled scheduledEnqueuedTimeUtc and read with getInstantProperty; with no
        // validator, it is optional for sends.
        consumerMap.put(
            "scheduledEnqueuedTimeUtc",
            new ConsumerValidator<Message>(
                (filler,
                    val) -> filler.setScheduledEnqueueTimeUtc(FieldTypecastUtil.INSTANCE.getInstantProperty(val)),
                null));

        consumerMap.put(
            "timeToLive",
            new ConsumerValidator<Message>(
                (filler, val) -> filler.setTimeToLive(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
                null));

        consumerMap.put(
            "viaPartitionKey",
            new ConsumerValidator<Message>(
                (filler,
                    val) -> filler.setViaPartitionKey(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
                null));

        // partitionKey exists only in this table; the schedule table offers just viaPartitionKey.
        consumerMap.put(
            "partitionKey",
            new ConsumerValidator<Message>(
                (filler,
                    val) -> filler.setPartitionKey(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
                null));
    }

    /**
     * Returns the live shared map, not a copy.
     */
    public ConsumerMap<Message> getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap<Message> consumerMap) {
        this.consumerMap = consumerMap;
    }

    /**
     * Builds a new HashMap, so the input map is left unmodified and key order is not kept.
     * Example: for {count: 3, meta: {id: 9}}, count stays 3 while meta becomes the JSON text that
     * JSONUtils.serializeJSON produces for {id: 9}. The method is public and also usable outside
     * the messageProperties entry.
     */
    public Map<String, Object> constructSendMessageProperties(Map<String, Object> properties) {

        Map<String, Object> result = new HashMap<String, Object>();
        Set<String> keys = properties.keySet();
        keys.forEach((key) -> {
            Object val = properties.get(key);
            // struct values are sent as JSON text
            if (isStruct(val)) {
                result.put(key, JSONUtils.serializeJSON(val));
            } else {
                result.put(key, val);
            }
        });
        return result;
    }

    /**
     * A value counts as a struct when Cast._Map accepts it; any Throwable from that call, not only
     * a cast failure, yields false, so such values are copied unchanged.
     */
    private boolean isStruct(Object obj) {
        try {
            Cast._Map(obj);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }
}
