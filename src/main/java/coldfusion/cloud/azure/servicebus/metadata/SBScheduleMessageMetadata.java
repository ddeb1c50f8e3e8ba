/*
 * Holds a lazily created, shared table that turns the fields of a schedule-message request into
 * calls on a Service Bus Message. messageBody is wrapped with MessageBody.fromValueData and, like
 * scheduledEnqueueTime, carries a NotNullValidator. messageProperties is checked by
 * AMQPMessagePropertiesValidator and set without further change. The remaining keys are converted
 * by FieldTypecastUtil to strings or a duration. The constructor is private, so getInstance is the
 * only way to reach the table.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.AMQPMessagePropertiesValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;

import com.microsoft.azure.servicebus.Message;
import com.microsoft.azure.servicebus.MessageBody;

import java.util.Arrays;

public class SBScheduleMessageMetadata {
    static volatile SBScheduleMessageMetadata instance = null;

    ConsumerMap<Message> consumerMap = new ConsumerMap<Message>();

    /**
     * Double-checked lazy creation; the volatile field makes the filled table visible to threads
     * that find it non-null.
     */
    public static SBScheduleMessageMetadata getInstance() {
        if (instance == null) {
            synchronized (SBScheduleMessageMetadata.class) {
                if (instance == null)
                    instance = new SBScheduleMessageMetadata();
            }
        }
        return instance;
    }

    public ConsumerMap<Message> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Swaps the table on the single shared instance, so every later caller sees the new map.
     */
    public void setConsumerMap(ConsumerMap<Message> consumerMap) {
        this.consumerMap = consumerMap;
    }

    private SBScheduleMessageMetadata() {
        // The raw value goes straight to fromValueData without any FieldTypecastUtil conversion.
        consumerMap.put(
            "messageBody",
            new ConsumerValidator<Message>(
                (filler,
                    val) -> filler.setMessageBody(MessageBody.fromValueData(val)),
                Arrays.asList(new Validator[] { NotNullValidator.INSTANCE })));

        // The converted map is set as it is; struct values are not turned into JSON text here,
        // unlike the send table's constructSendMessageProperties.
        consumerMap.put(
            "messageProperties",
            new ConsumerValidator<Message>(
                (filler, val) -> filler.setProperties(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val)),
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

        // No format validator is attached, unlike the queue table's duration settings, so
        // getDurationProperty's conversion is the only check.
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

        // The key is scheduledEnqueueTime, read with getUtcInstantProperty and required; the send
        // table instead uses the key scheduledEnqueuedTimeUtc with getInstantProperty and no
        // validator, so the two request shapes are not interchangeable.
        consumerMap.put(
            "scheduledEnqueueTime",
            new ConsumerValidator<Message>(
                (filler,
                    val) -> filler.setScheduledEnqueueTimeUtc(FieldTypecastUtil.INSTANCE.getUtcInstantProperty(val)),
                Arrays.asList(new Validator[] { NotNullValidator.INSTANCE })));

    }
}
