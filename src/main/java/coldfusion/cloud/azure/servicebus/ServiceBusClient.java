/*
 * Declares the Service Bus operations a client offers: managing queues, topics and subscriptions,
 * and sending, receiving, scheduling, peeking and settling messages. Entity handles come back as
 * ServiceBusQueue, ServiceBusTopic or ServiceBusSubscription, and most other results come back as
 * Struct. Many operations appear twice: once in a generic form that takes an entity path and an
 * entity type string, and once in a form fixed to a queue, topic or subscription.
 * ServiceBusAPIException is unchecked, so the throws clauses only document it, and leaving the
 * clause off a method does not bind implementations.
 */
package coldfusion.cloud.azure.servicebus;

import coldfusion.cloud.CloudService;
import coldfusion.runtime.Struct;

import java.util.List;
import java.util.Map;

public interface ServiceBusClient extends CloudService {

    /********** Queue Operations ************/
    // Create a queue
    public ServiceBusQueue createQueue(String name) throws ServiceBusAPIException;

    // Get a queue
    public ServiceBusQueue getQueue(String name) throws ServiceBusAPIException;

    // List all queues
    public Struct listQueues() throws ServiceBusAPIException;

    /**
     * Sends message to queue or topic
     * 
     * @param entityPath
     *            path of the queue or topic
     * @param options
     *            payload message and optional values
     * @param entityType
     *            "queue" or "topic"
     * @throws ServiceBusAPIException
     */
    public Struct sendMessage(String entityPath, Map options, String entityType) throws ServiceBusAPIException;

    /**
     * receive message from the queue
     * 
     * @param queueName
     *            name of the queue
     * @param options
     *            contains queue configurations
     * @return return message as Struct containing message and other properties of message
     * @throws ServiceBusAPIException
     */
    public Struct receiveMessage(String queueName, Map options) throws ServiceBusAPIException;

    // Delete the queue
    public Struct deleteQueue(String queueName) throws ServiceBusAPIException;

    /**
     * In Service Bus terms, abandoning releases a received message's lock so that it can be
     * delivered again. Deferring, dead-lettering and completing follow below, and each takes the
     * queue name and an options map.
     */
    public Struct abandonMessage(String queueName, Map messageOptions) throws ServiceBusAPIException;

    /**
     * A deferred message is set aside rather than redelivered, and receiveDeferredMessage is the
     * counterpart that fetches it again.
     */
    public Struct deferMessage(String queueName, Map messageOptions) throws ServiceBusAPIException;

    public Struct deadLetterMessage(String queueName, Map messageOptions) throws ServiceBusAPIException;

    public Struct completeMessage(String queueName, Map messageOptions) throws ServiceBusAPIException;

    /**
     * The count is a plain int here, but getPrefetchCount returns it wrapped in a Struct rather
     * than as a number.
     */
    public Struct setPrefetchCount(String queueName, int count) throws ServiceBusAPIException;

    public Struct getPrefetchCount(String queueName) throws ServiceBusAPIException;

    /**
     * Overload of createQueue(String) that also takes a map of queue properties, and updateQueue
     * takes the same kind of map for an existing queue.
     */
    public ServiceBusQueue createQueue(String queueName, Map props) throws ServiceBusAPIException;

    public ServiceBusQueue updateQueue(String queueName, Map props) throws ServiceBusAPIException;

    /**
     * In these generic forms entityType selects a queue or a topic, as it does for sendMessage,
     * and the batch variant takes one map per message.
     */
    public Struct scheduleMessage(String entityPath, Map message, String entityType) throws ServiceBusAPIException;

    public Struct sendMessageBatch(String entityPath, List<Map> messages, String entityType) throws ServiceBusAPIException;

    /**
     * The sequence number identifies the scheduled message to cancel, and it is a long, matching
     * the Service Bus sequence number type.
     */
    Struct cancelScheduledMessage(String entityPath, long schedulingSequenceNumber, String entityType) throws ServiceBusAPIException;

    Struct receiveDeferredMessage(String queueName, Map deferredQueueMessageOptions) throws ServiceBusAPIException;

    Struct renewLockToken(String queueName, String lockToken) throws ServiceBusAPIException;

    Struct peekMessage(String entityPath, Map options, String entityType) throws ServiceBusAPIException;

    /********** Topic Operations ************/
    // Create a topic
    public ServiceBusTopic createTopic(String topicName, Map attributes) throws ServiceBusAPIException;

    public ServiceBusTopic createTopic(String topicName) throws ServiceBusAPIException;

    // Get a topic
    public ServiceBusTopic getTopic(String topicName) throws ServiceBusAPIException;

    // Update a topic
    public ServiceBusTopic updateTopic(String topicName, Map props) throws ServiceBusAPIException;

    // Delete the topic
    public Struct deleteTopic(String topicName) throws ServiceBusAPIException;

    /**
     * Runtime info comes back as a Struct, separate from the entity handles that getQueue and
     * getTopic return.
     */
    public Struct getQueueRuntimeInfo(String queueName) throws ServiceBusAPIException;

    public Struct getTopicRuntimeInfo(String topicName) throws ServiceBusAPIException;

    public Struct listTopics() throws ServiceBusAPIException;

    /**
     * These path-based subscription methods identify the subscription by one preformatted path
     * instead of by topic and subscription names, and they declare no throws clause; overloads
     * that take the two names follow further down.
     */
    public Struct abandonSubscriptionMessage(String formattedSubscriptionPath, Map options);

    public Struct deadLetterSubscriptionMessage(String formattedSubscriptionPath, Map options);

    public Struct completeSubscriptionMessage(String formattedSubscriptionPath, Map options);

    public Struct setSubscriptionPrefetchCount(String formattedSubscriptionPath, int count);

    public Struct getSubscriptionPrefetchCount(String formattedSubscriptionPath);

    public Struct getSubscriptionRules(String formattedSubscriptionPath);

    public Struct unsubscribe(String topicName, String subscriptionName) throws ServiceBusAPIException;

    public Struct listSubscriptions(String topicName) throws ServiceBusAPIException;

    public ServiceBusSubscription getSubscription(String topicName, String subscriptionName);

    /**
     * Returns nothing, so whatever the handler produces does not come back as a return value; the
     * queue form appears further down.
     */
    public void registerMessageHandler(String topicName, String subscriptionName, Map options) throws ServiceBusAPIException;

    public Struct addSubscriptionRule(String topicName, String subscriptionName, Map options);

    public Struct removeSubscriptionRule(String topicName, String subscriptionName, String ruleName);

    // Miscellaneous utility APIs
    public String generateSasToken(String entityPath, String entityType, Map attributes) throws ServiceBusAPIException;

    public ServiceBusSubscription updateSubscription(String topicName, String subscriptionName, Map properties) throws ServiceBusAPIException;

    /**
     * Name-based twins of the path-based settlement methods above, taking the topic and
     * subscription names separately.
     */
    public Struct abandonSubscriptionMessage(String topicName, String subscriptionName, Map options);

    public Struct deadLetterSubscriptionMessage(String topicName, String subscriptionName, Map options);

    public Struct completeSubscriptionMessage(String topicName, String subscriptionName, Map options);

    public String getDeadletterQueuePath(String entityName);

    public void registerMessageHandler(String queueName, Map options) throws ServiceBusAPIException;

    /**
     * Fixed-entity variants of the generic entityType methods: each names its queue or topic
     * directly, so no entity type string is passed.
     */
    public Struct sendMessageToQueue(String queueName, Map message) throws ServiceBusAPIException;

    public Struct sendMessageToTopic(String topicName, Map message) throws ServiceBusAPIException;

    public Struct scheduleMessageToQueue(String queueName, Map message) throws ServiceBusAPIException;

    public Struct scheduleMessageToTopic(String topicName, Map message) throws ServiceBusAPIException;

    public Struct sendMessageBatchToQueue(String queueName, List<Map> messages) throws ServiceBusAPIException;

    public Struct sendMessageBatchToTopic(String topicName, List<Map> messages) throws ServiceBusAPIException;

    public Struct cancelScheduledQueueMessage(String queueName, long sequenceNumber) throws ServiceBusAPIException;

    public Struct cancelScheduledTopicMessage(String topicName, long sequenceNumber) throws ServiceBusAPIException;

    public Struct peekMessageFromQueue(String queueName, Map options) throws ServiceBusAPIException;

    public Struct peekMessageFromSubscription(String topicName, String subsName, Map options) throws ServiceBusAPIException;

    /**
     * The second argument is an untyped Object, and this signature does not fix its expected
     * shape.
     */
    public ServiceBusSubscription subscribe(String topicName, Object obj) throws ServiceBusAPIException;

    public Struct getSubscriptionRuntimeInfo(String topicName, String subscriptionName) throws ServiceBusAPIException;

    /**
     * Name-based forms of the path-based prefetch and rule getters declared earlier.
     */
    public Struct getSubscriptionPrefetchCount(String topicName, String subscriptionName);

    public Struct getSubscriptionRules(String topicName, String subscriptionName);
}
