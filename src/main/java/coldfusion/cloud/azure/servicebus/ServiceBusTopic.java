/*
 * Declares the operations on a topic: sending, scheduling and batching messages, cancelling
 * scheduled messages by sequence number, managing subscriptions, and reading runtime info,
 * description and SAS tokens.
 */
package coldfusion.cloud.azure.servicebus;

import coldfusion.runtime.Struct;

import java.util.List;
import java.util.Map;

public interface ServiceBusTopic {

    Struct sendMessage(Map message) throws ServiceBusAPIException;

    Struct unsubscribe(String subName) throws ServiceBusAPIException;

    Struct scheduleMessage(Map scheduledMessageOptions) throws ServiceBusAPIException;

    Struct sendMessageBatch(List<Map> messages) throws ServiceBusAPIException;

    Struct cancelScheduledMessage(long sequenceNumber) throws ServiceBusAPIException;

    Struct getRuntimeInfo() throws ServiceBusAPIException;

    String getPath();

    Struct listSubscriptions() throws ServiceBusAPIException;

    ServiceBusSubscription subscribe(Object subscriptionOptions) throws ServiceBusAPIException;

    /**
     * Unlike subscribe, it declares no ServiceBusAPIException.
     */
    ServiceBusSubscription getSubscription(String subName);

    Struct getDescription() throws ServiceBusAPIException;

    String generateSasToken(Map sasTokenOptions) throws ServiceBusAPIException;
}
