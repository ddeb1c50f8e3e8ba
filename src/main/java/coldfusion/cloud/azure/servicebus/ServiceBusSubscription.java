package coldfusion.cloud.azure.servicebus;

import coldfusion.runtime.Struct;

import java.util.Map;

/**
 * Script-facing operations on one topic subscription. Messages are identified by a Map and results
 * come back as a Struct. Unlike the queue, nothing here sends or schedules messages.
 */
public interface ServiceBusSubscription {

	/**
	 * Abandons a received message so that it becomes available again.
	 * @param message Map identifying the message to be abandoned
	 * @return Struct with the result of the operation
	 * @throws ServiceBusAPIException Returns {@link ServiceBusAPIException} in case of some issue
	 * 									while sending the request.
	 */
	public Struct abandonMessage(Map message) throws ServiceBusAPIException;
	
	/**
	 * Moves a received message to the dead-letter sub-queue.
	 * @param message Map identifying the message to be dead-lettered
	 * @return Struct with the result of the operation
	 * @throws ServiceBusAPIException Returns {@link ServiceBusAPIException} in case of some issue
	 * 									while sending the request.
	 */
	
	public Struct deadLetterMessage(Map message) throws ServiceBusAPIException;
	
	/**
	 * Completes the processing of a received message.
	 * @param message Map identifying the message to be completed
	 * @return Struct with the result of the operation
	 * @throws ServiceBusAPIException Returns {@link ServiceBusAPIException} in case of some issue
	 * 									while sending the request.
	 */

	public Struct completeMessage(Map message) throws ServiceBusAPIException;
	
	/**
	 * Sets number of messages to be fetched into the client cache,if pre-fetch was enabled.
	 * @param prefetchCount number of messages to prefetch into the cache.
	 * @return Struct with the result of the operation
	 * @throws ServiceBusAPIException Returns {@link ServiceBusAPIException} in case of some issue
	 * 									while sending the request.
	 */
	public Struct setPrefetchCount(int prefetchCount) throws ServiceBusAPIException;
	
	/**
	 * Returns number of messages to be fetched into the client cache,if pre-fetch was enabled.
	 * @return Struct holding the prefetch count
	 * @throws ServiceBusAPIException Returns {@link ServiceBusAPIException} in case of some issue
	 * 									while sending the request.
	 */
	public Struct getPrefetchCount() throws ServiceBusAPIException;
	
	/**
	 * Provides the rules that are defined on the subscription.
	 * @return Struct holding the rules of the subscription
	 * @throws ServiceBusAPIException Returns {@link ServiceBusAPIException} in case of some issue
	 * 									while sending the request.
	 */
	public Struct getRules() throws ServiceBusAPIException;
	
	/**
	 * Add rule to subscription.
	 * @param rule Map describing the rule that is to be added.
	 * @return Struct with the result of the operation
	 * @throws ServiceBusAPIException Returns {@link ServiceBusAPIException} in case of some issue
	 * 									while sending the request.
	 */
	public Struct addRule(Map rule) throws ServiceBusAPIException;
	
	/**
	 * Removes the rule from the subscription
	 * @param ruleName Name of the rule that is to be removed.
	 * @return Struct with the result of the operation
	 * @throws ServiceBusAPIException Returns {@link ServiceBusAPIException} in case of some issue
	 * 									while sending the request.
	 */
	public Struct removeRule(String ruleName) throws ServiceBusAPIException;
	
	/**
	 * @return the name of the topic that the object is associated with
	 */
	public String getTopicName() throws ServiceBusAPIException;
	
	/**
	 * @return the name of the subscription that the object is associated with.
	 */	
	public String getSubscriptionName() throws ServiceBusAPIException;
	
	/**
	 * Register listener on service bus subscription
	 * @param msgHandler Map describing the handler that will receive the messages.
	 * @throws ServiceBusAPIException 
	 */
	void registerMessageHandler(Map msgHandler) throws ServiceBusAPIException;

	/*
	 	Additional APIs
	 */
	
	public Struct getDescription();
	
	/**
	 * Returns the path of this subscription's dead-letter sub-queue, where deadLetterMessage moves
	 * messages. It declares no checked exception.
	 */
	public String getDeadletterQueuePath();
	
	/**
	 * Reads messages without locking or removing them, as Service Bus peek does, so the options
	 * map controls only which messages are read.
	 */
	public Struct peekMessage(Map peekMessageOptions) throws ServiceBusAPIException;
	
	/**
	 * Returns runtime information about the subscription as a Struct. Unlike getDescription, it
	 * declares ServiceBusAPIException.
	 */
	public Struct getRuntimeInfo() throws ServiceBusAPIException;
	
}
