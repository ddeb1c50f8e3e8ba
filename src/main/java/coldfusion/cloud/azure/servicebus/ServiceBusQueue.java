/*
 * Declares the operations on a single queue handle, the queue-scoped counterparts of the queue
 * methods of ServiceBusClient, with the queue name dropped from each signature. Most results come
 * back as Struct, while update returns a queue handle, generateSasToken and getDeadletterQueuePath
 * return strings, and registerMessageHandler returns nothing. Every method except
 * getDeadletterQueuePath declares ServiceBusAPIException, which is unchecked.
 */
package coldfusion.cloud.azure.servicebus;

import coldfusion.runtime.Struct;

import java.util.List;
import java.util.Map;

/**
 * Representation of a ServiceBus queue
 */
public interface ServiceBusQueue {

	public Struct sendMessage(Map body) throws ServiceBusAPIException;

	public Struct receiveMessage(Map body) throws ServiceBusAPIException;

	public ServiceBusQueue update(Map props) throws ServiceBusAPIException;

	public Struct abandonMessage(Map options) throws ServiceBusAPIException;

	public Struct deferMessage(Map options) throws ServiceBusAPIException;

	public Struct deadLetterMessage(Map options) throws ServiceBusAPIException;

	public Struct completeMessage(Map options) throws ServiceBusAPIException;

	public Struct setPrefetchCount(int prefetchCount) throws ServiceBusAPIException;

	public Struct getPrefetchCount() throws ServiceBusAPIException;

	public Struct scheduleMessage(Map message) throws ServiceBusAPIException;

	public Struct sendMessageBatch(List<Map> messages) throws ServiceBusAPIException;

	/**
	 * Takes the long sequence number of a scheduled message, while renewLockToken below takes a
	 * bare lock token string instead of an options map.
	 */
	public Struct cancelScheduledMessage(long sequenceNumber) throws ServiceBusAPIException;

	public Struct receiveDeferredMessage(Map options) throws ServiceBusAPIException;

	public Struct renewLockToken(String lockToken) throws ServiceBusAPIException;

	public Struct peekMessage(Map options) throws ServiceBusAPIException;

	public Struct getRuntimeInfo() throws ServiceBusAPIException;

	public Struct getDescription() throws ServiceBusAPIException;

	/********* Miscellaneous utility apis ********/
	public String generateSasToken(Map attributes) throws ServiceBusAPIException;

	public String getDeadletterQueuePath();

	public void registerMessageHandler(Map messageHandlerOptions) throws ServiceBusAPIException;

}
