/*
 * Exposes Azure Service Bus queues, topics, subscriptions, rules and SAS tokens to CFML callers.
 * Entity-level work goes through one ManagementClient. Messaging goes through senders, receivers
 * and queue or subscription clients, which are created on first use and cached by entity path and
 * receive mode. All of these are built from one ConnectionStringBuilder that the constructor
 * prepares from the credential. A typical operation reports a monitor start, turns the caller's
 * map into SDK objects with ValidatorFiller, calls the SDK, wraps checked SDK failures in
 * ServiceBusAPIException and reports a monitor end. Named calls from CFML enter through invoke,
 * which looks the name up in a static table.
 */
package coldfusion.cloud.azure.servicebus;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.Executor;
import coldfusion.cloud.VendorCredential;
import coldfusion.cloud.azure.AzureCredential;
import coldfusion.cloud.azure.ServiceBusKeyBasedCredential;
import coldfusion.cloud.azure.ServiceBusTokenBasedCredential;
import coldfusion.cloud.azure.servicebus.metadata.SBChangeMessageStateMetadata;
import coldfusion.cloud.azure.servicebus.metadata.SBChangeMessageStateProperties;
import coldfusion.cloud.azure.servicebus.metadata.SBGenerateTokenMetadata;
import coldfusion.cloud.azure.servicebus.metadata.SBGenerateTokenProperties;
import coldfusion.cloud.azure.servicebus.metadata.SBMessageHandler;
import coldfusion.cloud.azure.servicebus.metadata.SBMessageHandlerMetadata;
import coldfusion.cloud.azure.servicebus.metadata.SBMessageHandlerProperties;
import coldfusion.cloud.azure.servicebus.metadata.SBPeekMessageMetadata;
import coldfusion.cloud.azure.servicebus.metadata.SBPeekMessageProperties;
import coldfusion.cloud.azure.servicebus.metadata.SBQueueMetadata;
import coldfusion.cloud.azure.servicebus.metadata.SBReceiveDeferredMessageMetadata;
import coldfusion.cloud.azure.servicebus.metadata.SBReceiveDeferredMessageProperties;
import coldfusion.cloud.azure.servicebus.metadata.SBReceiveMessageMetadata;
import coldfusion.cloud.azure.servicebus.metadata.SBReceiveMessageProperties;
import coldfusion.cloud.azure.servicebus.metadata.SBScheduleMessageMetadata;
import coldfusion.cloud.azure.servicebus.metadata.SBSendMessageMetadata;
import coldfusion.cloud.azure.servicebus.metadata.SBSubscriptionMetadata;
import coldfusion.cloud.azure.servicebus.metadata.SBSubscriptionProperties;
import coldfusion.cloud.azure.servicebus.metadata.SBSubscriptionRuleMetadata;
import coldfusion.cloud.azure.servicebus.metadata.SBSubscriptionRuleProperties;
import coldfusion.cloud.azure.servicebus.metadata.SBTopicMetadata;
import coldfusion.cloud.util.CloudDeserializationUtil;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFInvoke;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.InvokeNamedMethodInvocationMap;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.NamedMethodInvoker;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import com.microsoft.azure.servicebus.ClientFactory;
import com.microsoft.azure.servicebus.ClientSettings;
import com.microsoft.azure.servicebus.IMessage;
import com.microsoft.azure.servicebus.IMessageBrowser;
import com.microsoft.azure.servicebus.IMessageReceiver;
import com.microsoft.azure.servicebus.IMessageSender;
import com.microsoft.azure.servicebus.Message;
import com.microsoft.azure.servicebus.MessageHandlerOptions;
import com.microsoft.azure.servicebus.QueueClient;
import com.microsoft.azure.servicebus.ReceiveMode;
import com.microsoft.azure.servicebus.SubscriptionClient;
import com.microsoft.azure.servicebus.management.AccessRights;
import com.microsoft.azure.servicebus.management.AuthorizationRule;
import com.microsoft.azure.servicebus.management.EntityNameHelper;
import com.microsoft.azure.servicebus.management.ManagementClient;
import com.microsoft.azure.servicebus.management.QueueDescription;
import com.microsoft.azure.servicebus.management.QueueRuntimeInfo;
import com.microsoft.azure.servicebus.management.SharedAccessAuthorizationRule;
import com.microsoft.azure.servicebus.management.SubscriptionDescription;
import com.microsoft.azure.servicebus.management.SubscriptionRuntimeInfo;
import com.microsoft.azure.servicebus.management.TopicDescription;
import com.microsoft.azure.servicebus.management.TopicRuntimeInfo;
import com.microsoft.azure.servicebus.primitives.ConnectionStringBuilder;
import com.microsoft.azure.servicebus.primitives.MessagingFactory;
import com.microsoft.azure.servicebus.primitives.ServiceBusException;
import com.microsoft.azure.servicebus.rules.CorrelationFilter;
import com.microsoft.azure.servicebus.rules.FalseFilter;
import com.microsoft.azure.servicebus.rules.RuleDescription;
import com.microsoft.azure.servicebus.rules.SqlFilter;
import com.microsoft.azure.servicebus.rules.SqlRuleAction;
import com.microsoft.azure.servicebus.rules.TrueFilter;
import com.microsoft.azure.servicebus.security.SharedAccessSignatureTokenProvider;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * One instance serves every entity in a namespace. Its cached messaging objects are keyed by
 * entity path, so two calls naming the same queue share one sender or receiver. Creating any
 * cached object is guarded by a lock on the map that holds it, so concurrent first calls for the
 * same path end up with one object.
 */
@GenerateCFInvoke
@GenerateCFNamedInvoke
public class ServiceBusClientImpl implements ServiceBusClient, NamedInvokable {

    /**
     * Successful outcomes are logged at debug level to the server log, after the monitor end event
     * has already been reported.
     */
    private Logger logger = CFLogs.SERVER_LOG;
    /**
     * Set only when the credential is an AzureCredential; the token-based and key-based branches
     * build the builder from endpoint parts and leave this null.
     */
    String connectionString;
    ClientSettings clientSettings;

    /**
     * Serves the entity-level calls: create, get, update, delete, list and runtime info. It also
     * does the authorization-rule update behind generateSasToken and the queue lookup in the queue
     * registerMessageHandler.
     */
    ManagementClient managementClient;
    /**
     * Holds the namespace address, credentials, operation timeout and retry policy. Every
     * MessagingFactory is created from it, and queue and subscription clients are built from its
     * toString form plus an entity path.
     */
    ConnectionStringBuilder builder;

    /**
     * One sender per entity path, filled by getMessageSender. Queue and topic sends, schedules and
     * cancellations share it, because a sender needs only the path.
     */
    Map<String, IMessageSender> entityToSender;
    /**
     * Peek-lock receivers keyed by entity path, used for receiving, peeking, settling, deferred
     * fetches and lock renewal. getMessageReceiver fills it when the mode is null or PEEKLOCK.
     */
    Map<String, IMessageReceiver> entityToPeekLockModeReceiver;
    /**
     * Receive-and-delete receivers keyed by entity path. receiveMessage reaches them with any mode
     * other than null or PEEKLOCK, and the queue prefetch calls reach them with RECEIVEANDDELETE.
     */
    Map<String, IMessageReceiver> entityToReceiveDeleteReceiver;
    /**
     * Peek-lock subscription clients keyed by the formatted subscription path. They serve every
     * subscription settle, rule and prefetch operation and handlers registered in peek-lock mode.
     */
    Map<String, SubscriptionClient> subscriptionToPLModeClient;
    /**
     * Receive-and-delete subscription clients under the same keys. They are reached by handlers
     * registered with another mode and by the subscription prefetch calls.
     */
    Map<String, SubscriptionClient> subscriptionToRDModeClient;
    /**
     * Peek-lock queue clients keyed by queue path. They serve message handlers registered in that
     * mode and the completeMessage fallback. They are separate objects from the receivers cached
     * above.
     */
    Map<String, QueueClient> queueToPLModeClient;
    /**
     * Receive-and-delete queue clients keyed by queue path, created only by registerMessageHandler
     * when its receive mode is neither null nor PEEKLOCK.
     */
    Map<String, QueueClient> queueToRDModeClient;

    /**
     * Base monitor tags naming the Service Bus service. Each operation starts its end-event tags
     * from this list through TagAttributeList.getInstance and adds entity and status tags.
     */
    private TagAttributeList tagAttributeList;

    // Dispatch table used for named-argument invocation from CFML
    private static InvokeNamedMethodInvocationMap<ServiceBusClientImpl> __InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap<>();

    static {
        // Each key is the name a CFML caller uses. Overloaded methods such as createQueue,
        // subscribe or the subscription settle calls share one key, and their helper picks the
        // overload by argument count. A name absent from this table makes invoke throw
        // UnsupportedBaseTypeException.
        __InvokeNamedMethodInvocationMap.put("createQueue",
                (target, args) -> invokeCreateQueue(target, args));
        __InvokeNamedMethodInvocationMap.put("getQueue",
                (target, args) -> invokeGetQueue(target, args));
        __InvokeNamedMethodInvocationMap.put("updateQueue",
                (target, args) -> invokeUpdateQueue(target, args));
        __InvokeNamedMethodInvocationMap.put("updateSubscription",
                (target, args) -> invokeUpdateSubscription(target, args));
        __InvokeNamedMethodInvocationMap.put("deleteQueue",
                (target, args) -> invokeDeleteQueue(target, args));
        __InvokeNamedMethodInvocationMap.put("sendMessageToQueue",
                (target, args) -> invokeSendMessageToQueue(target, args));
        __InvokeNamedMethodInvocationMap.put("sendMessageToTopic",
                (target, args) -> invokeSendMessageToTopic(target, args));
        __InvokeNamedMethodInvocationMap.put("sendMessage",
                (target, args) -> invokeSendMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("sendMessageBatchToQueue",
                (target, args) -> invokeSendMessageBatchToQueue(target, args));
        __InvokeNamedMethodInvocationMap.put("sendMessageBatchToTopic",
                (target, args) -> invokeSendMessageBatchToTopic(target, args));
        __InvokeNamedMethodInvocationMap.put("sendMessageBatch",
                (target, args) -> invokeSendMessageBatch(target, args));
        __InvokeNamedMethodInvocationMap.put("scheduleMessageToQueue",
                (target, args) -> invokeScheduleMessageToQueue(target, args));
        __InvokeNamedMethodInvocationMap.put("scheduleMessageToTopic",
                (target, args) -> invokeScheduleMessageToTopic(target, args));
        __InvokeNamedMethodInvocationMap.put("scheduleMessage",
                (target, args) -> invokeScheduleMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("cancelScheduledQueueMessage",
                (target, args) -> invokeCancelScheduledQueueMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("cancelScheduledTopicMessage",
                (target, args) -> invokeCancelScheduledTopicMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("cancelScheduledMessage",
                (target, args) -> invokeCancelScheduledMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("abandonMessage",
                (target, args) -> invokeAbandonMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("deferMessage",
                (target, args) -> invokeDeferMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("deadLetterMessage",
                (target, args) -> invokeDeadLetterMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("completeMessage",
                (target, args) -> invokeCompleteMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("receiveMessage",
                (target, args) -> invokeReceiveMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("receiveDeferredMessage",
                (target, args) -> invokeReceiveDeferredMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("renewLockToken",
                (target, args) -> invokeRenewLockToken(target, args));
        __InvokeNamedMethodInvocationMap.put("setPrefetchCount",
                (target, args) -> invokeSetPrefetchCount(target, args));
        __InvokeNamedMethodInvocationMap.put("getPrefetchCount",
                (target, args) -> invokeGetPrefetchCount(target, args));
        __InvokeNamedMethodInvocationMap.put("listQueues",
                (target, args) -> invokeListQueues(target, args));
        __InvokeNamedMethodInvocationMap.put("listTopics",
                (target, args) -> invokeListTopics(target, args));
        __InvokeNamedMethodInvocationMap.put("listSubscriptions",
                (target, args) -> invokeListSubscriptions(target, args));
        __InvokeNamedMethodInvocationMap.put("getSubscription",
                (target, args) -> invokeGetSubscription(target, args));
        __InvokeNamedMethodInvocationMap.put("getSubscriptionRuntimeInfo",
                (target, args) -> invokeGetSubscriptionRuntimeInfo(target, args));
        __InvokeNamedMethodInvocationMap.put("getDeadletterQueuePath",
                (target, args) -> invokeGetDeadletterQueuePath(target, args));
        __InvokeNamedMethodInvocationMap.put("peekMessageFromQueue",
                (target, args) -> invokePeekMessageFromQueue(target, args));
        __InvokeNamedMethodInvocationMap.put("peekMessageFromSubscription",
                (target, args) -> invokePeekMessageFromSubscription(target, args));
        __InvokeNamedMethodInvocationMap.put("peekMessage",
                (target, args) -> invokePeekMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("getQueueRuntimeInfo",
                (target, args) -> invokeGetQueueRuntimeInfo(target, args));
        __InvokeNamedMethodInvocationMap.put("createTopic",
                (target, args) -> invokeCreateTopic(target, args));
        __InvokeNamedMethodInvocationMap.put("getTopic",
                (target, args) -> invokeGetTopic(target, args));
        __InvokeNamedMethodInvocationMap.put("updateTopic",
                (target, args) -> invokeUpdateTopic(target, args));
        __InvokeNamedMethodInvocationMap.put("deleteTopic",
                (target, args) -> invokeDeleteTopic(target, args));
        __InvokeNamedMethodInvocationMap.put("getTopicRuntimeInfo",
                (target, args) -> invokeGetTopicRuntimeInfo(target, args));
        __InvokeNamedMethodInvocationMap.put("subscribe",
                (target, args) -> invokeSubscribe(target, args));
        __InvokeNamedMethodInvocationMap.put("unsubscribe",
                (target, args) -> invokeUnsubscribe(target, args));
        __InvokeNamedMethodInvocationMap.put("abandonSubscriptionMessage",
                (target, args) -> invokeAbandonSubscriptionMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("deadLetterSubscriptionMessage",
                (target, args) -> invokeDeadLetterSubscriptionMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("completeSubscriptionMessage",
                (target, args) -> invokeCompleteSubscriptionMessage(target, args));
        __InvokeNamedMethodInvocationMap.put("setSubscriptionPrefetchCount",
                (target, args) -> invokeSetSubscriptionPrefetchCount(target, args));
        __InvokeNamedMethodInvocationMap.put("getSubscriptionPrefetchCount",
                (target, args) -> invokeGetSubscriptionPrefetchCount(target, args));
        __InvokeNamedMethodInvocationMap.put("getSubscriptionRules",
                (target, args) -> invokeGetSubscriptionRules(target, args));
        __InvokeNamedMethodInvocationMap.put("addSubscriptionRule",
                (target, args) -> invokeAddSubscriptionRule(target, args));
        __InvokeNamedMethodInvocationMap.put("removeSubscriptionRule",
                (target, args) -> invokeRemoveSubscriptionRule(target, args));
        __InvokeNamedMethodInvocationMap.put("registerMessageHandler",
                (target, args) -> invokeRegisterMessageHandler(target, args));
        __InvokeNamedMethodInvocationMap.put("generateSasToken",
                (target, args) -> invokeGenerateSasToken(target, args));
    }

    /**
     * Exactly one of the three credential branches is expected to match, and the builder it
     * produces is what every later call depends on. The connection-string form takes any entity
     * path from the string itself, while the token-based and key-based forms take it from the
     * credential.
     */
    public ServiceBusClientImpl(VendorCredential credential, ServiceBusConfig config) {

        if (credential instanceof AzureCredential) {
            connectionString = ((AzureCredential) credential).getConnectionString();
            builder = new ConnectionStringBuilder(connectionString);
        } else if (credential instanceof ServiceBusTokenBasedCredential) {
            ServiceBusTokenBasedCredential cred = (ServiceBusTokenBasedCredential) credential;
            builder = new ConnectionStringBuilder(
                    URI.create(cred.getEndpoint()), cred.getEntityPath(), cred.getToken());
        } else if (credential instanceof ServiceBusKeyBasedCredential) {
            ServiceBusKeyBasedCredential cred = (ServiceBusKeyBasedCredential) credential;
            builder = new ConnectionStringBuilder(
                    URI.create(cred.getEndpoint()), cred.getEntityPath(), cred.getSasKeyName(), cred.getSasKey());
        }

        // Timeout and retry policy are put on the builder before the ManagementClient or any
        // MessagingFactory is made from it, so they reach both management and messaging calls. A
        // null value leaves the builder's own setting in place.
        if (config.getOperationTimeout() != null) {
            builder.setOperationTimeout(config.getOperationTimeout());
        }

        if (config.getRetryPolicy() != null) {
            builder.setRetryPolicy(config.getRetryPolicy());
        }

        // Created eagerly; every sender, receiver and client is created later, on the first call
        // that needs it.
        managementClient = new ManagementClient(builder);

        // Concurrent maps let the unlocked first lookup in each lazy getter run safely alongside
        // puts from other threads. The synchronized block is entered only when that lookup finds
        // nothing.
        entityToSender = new ConcurrentHashMap<>();
        entityToPeekLockModeReceiver = new ConcurrentHashMap<>();
        subscriptionToPLModeClient = new ConcurrentHashMap<>();
        subscriptionToRDModeClient = new ConcurrentHashMap<>();

        queueToPLModeClient = new ConcurrentHashMap<>();
        queueToRDModeClient = new ConcurrentHashMap<>();

        entityToReceiveDeleteReceiver = new ConcurrentHashMap<>();
        // This tag, service set to the SERVICE_BUS name, heads the tags of every monitor end event
        // this instance reports.
        tagAttributeList = new TagAttributeList("service", CloudServiceName.SERVICE_BUS.name());
    }

    @Override
    public ServiceBusQueue createQueue(String queuePath) throws ServiceBusAPIException {
        // Every operation is bracketed the same way. onFunctionStart is called first, and
        // onFunctionEnd runs in finally with statusCode. statusCode becomes Failure only in the
        // catch that wraps an SDK exception, so the end event reports which way the call went.
        RequestMonitorEventProcessor.onFunctionStart("createQueue", true);
        String statusCode = "Success";
        ServiceBusQueue serviceBusQueue;
        try {
            // Creates the queue with service defaults. The description the service returns, not
            // the path alone, backs the ServiceBusQueueImpl, so the object reflects what the
            // service accepted.
            QueueDescription description = managementClient.createQueue(queuePath);
            serviceBusQueue = new ServiceBusQueueImpl(this, description);
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            // InterruptedException and ServiceBusException are wrapped with a localized message
            // that names the path, and the original is kept as the cause.
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "CreateQueueError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("createQueue", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        // The log line comes after the try-finally, so it is reached only when no exception
        // escaped.
        logger.debug("ServiceBus : queue with path " + queuePath + " created.");
        return serviceBusQueue;
    }

    @Override
    public ServiceBusQueue createQueue(String queuePath, Map queueDescription) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("createQueue", true);
        String statusCode = "Success";
        ServiceBusQueue serviceBusQueue;
        try {
            // Unlike the one-argument overload, a new description named by the path is filled from
            // the caller's map through the SBQueueMetadata consumer map and sent whole in one
            // create call.
            QueueDescription description = new QueueDescription(queuePath);
            ValidatorFiller.INSTANCE.fillObject(
                    description,queueDescription,SBQueueMetadata.getInstance().getConsumerMap());
            QueueDescription response = managementClient.createQueue(description);
            serviceBusQueue = new ServiceBusQueueImpl(this, response);
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "CreateQueueError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("createQueue", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : queue with path " + queuePath + " created.");
        return serviceBusQueue;
    }

    @Override
    public ServiceBusQueue getQueue(String queuePath) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("getQueue", true);
        String statusCode = "Success";
        ServiceBusQueue serviceBusQueue;
        try {
            // Read-only lookup. Any InterruptedException or ServiceBusException from it is
            // rethrown as ServiceBusAPIException with the GetQueueError message.
            QueueDescription description = managementClient.getQueue(queuePath);
            serviceBusQueue = new ServiceBusQueueImpl(this,description);
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "GetQueueError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("getQueue", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : queue with path " + queuePath + " created.");
        return serviceBusQueue;
    }

    @Override
    public ServiceBusQueue updateQueue(String queuePath,Map queueDescription) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("updateQueue", true);
        String statusCode = "Success";
        ServiceBusQueue serviceBusQueue;
        try {
            // Read-modify-write. The current description is fetched from the service first and the
            // caller's map is applied on top, unlike createQueue, which fills a new description,
            // so the update starts from the service's present values.
            QueueDescription description = managementClient.getQueue(queuePath);
            ValidatorFiller.INSTANCE.fillObject(description,queueDescription,
                    SBQueueMetadata.getInstance().getConsumerMap());
            QueueDescription response = managementClient.updateQueue(description);
            serviceBusQueue = new ServiceBusQueueImpl(this, response);
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "UpdateQueueError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("updateQueue", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : queue with path " + queuePath + " updated.");
        return serviceBusQueue;
    }

    @Override
    public ServiceBusSubscription updateSubscription(String topicPath, String subscriptionName,
                                                     Map subscriptionDescription) throws ServiceBusAPIException {
        ServiceBusSubscription subscription = null;
        RequestMonitorEventProcessor.onFunctionStart("updateSubscription", true);
        String statusCode = "Success";
        try {
            // The fetched description is wrapped in SBSubscriptionProperties so the subscription
            // metadata's consumers can set fields on it. getDescription takes the modified
            // description back out for the update call.
            SBSubscriptionProperties properties =
                    new SBSubscriptionProperties(managementClient.getSubscription(topicPath, subscriptionName));
            // Writes into the caller's own map so the filler sets the name from the argument. A
            // subscriptionName key the caller already put in the map is replaced.
            subscriptionDescription.put("subscriptionName", subscriptionName);
            ValidatorFiller.INSTANCE.fillObject(properties, subscriptionDescription,
                    SBSubscriptionMetadata.getInstance().getConsumerMap());
            final SubscriptionDescription description =
                    managementClient.updateSubscription(properties.getDescription());
            // Name and topic are read from the properties wrapper after filling. The monitor tag
            // uses the topicPath argument instead.
            subscription = new ServiceBusSubscriptionImpl(this,properties.getSubscriptionName(),properties.getTopicPath(),description);
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "UpdateSubscriptionError", subscriptionName), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("updateSubscription", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("topic", topicPath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : subscription with name " + subscriptionName + " updated.");
        return subscription;
    }

    @Override
    public Struct deleteQueue(String queuePath) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("deleteQueue", true);
        String statusCode = "Success";
        try {
            // The cache entries for the path are dropped only after the service delete returns. A
            // queue created later under the same path therefore gets newly built senders and
            // receivers rather than the ones bound to the deleted queue.
            managementClient.deleteQueue(queuePath);
            entityToPeekLockModeReceiver.remove(queuePath);
            entityToReceiveDeleteReceiver.remove(queuePath);
            entityToSender.remove(queuePath);
            Struct res = new Struct();
            // status_code holds the string "200". The return inside try still runs the finally
            // block, so the end event is reported before the caller sees the result.
            res.put("status_code", Integer.toString(HttpServletResponse.SC_OK));
            logger.debug("ServiceBus : queue with path " + queuePath + " deleted.");
            return res;
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "DeleteQueueError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("deleteQueue", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
    }

    @Override
    public Struct sendMessageToQueue(String queuePath, Map message) throws ServiceBusAPIException {
        // Thin wrapper that fixes the monitor tag key to queue; it shares sendMessage's sender
        // cache with topic sends to the same path.
        return sendMessage(queuePath, message, "queue");
    }

    @Override
    public Struct sendMessageToTopic(String topicPath, Map message) throws ServiceBusAPIException {
        // Same as the queue wrapper but tags the end event with topic, so monitoring can tell the
        // two apart even though the sender code is identical.
        return sendMessage(topicPath, message, "topic");
    }

    @Override
    public Struct sendMessage(String entityPath, Map message, String entityType) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("sendMessage", true);
        String statusCode = "Success";
        Struct res;
        try {
            // Reuses or creates the cached sender for the path. The sender does not depend on
            // entityType, which only names the monitor tag key.
            IMessageSender sender = getMessageSender(entityPath);
            Message msg = new Message();
            // SBSendMessageMetadata's consumers turn the caller's map into the SDK Message before
            // the single send.
            ValidatorFiller.INSTANCE.fillObject(msg,message,SBSendMessageMetadata.getInstance().getConsumerMap());
            // send blocks until the service accepts the message or an exception surfaces;
            // ExecutionException from the sender is wrapped like the others.
            sender.send(msg);
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException | ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "SendMessageError", entityPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("sendMessage", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute(entityType, entityPath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : message sent to " + entityPath + " successfully.");
        return res;
    }

    @Override
    public Struct sendMessageBatchToQueue(String queuePath, List<Map> messages) throws ServiceBusAPIException {
        // Delegates with the queue tag key; messages is a list of maps, one per message.
        return sendMessageBatch(queuePath, messages, "queue");
    }

    @Override
    public Struct sendMessageBatchToTopic(String topicPath, List<Map> messages) throws ServiceBusAPIException {
        // Delegates with the topic tag key; the same sender cache serves topic and queue paths
        // alike.
        return sendMessageBatch(topicPath, messages, "topic");
    }

    @Override
    public Struct sendMessageBatch(String entityPath, List<Map> messages, String entityType) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("sendMessageBatch", true);
        String statusCode = "Success";
        Struct res;
        try {
            IMessageSender sender = getMessageSender(entityPath);
            List<IMessage> messageList = new ArrayList<>();
            // Each map becomes its own Message, in list order. Nothing has been sent while the
            // loop runs, because the batch goes out only after every map has been filled.
            messages.forEach(entry -> {
                Message message = new Message();
                ValidatorFiller.INSTANCE.fillObject(message,entry,
                        SBSendMessageMetadata.getInstance().getConsumerMap());
                messageList.add(message);
            });
            // One sendBatch call carries the whole list. The list is passed as built, so an empty
            // input list reaches the SDK as an empty list.
            sender.sendBatch(messageList);
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException | ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "SendMessageBatchError", entityPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("sendMessageBatch", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute(entityType, entityPath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : batch message sent to "+entityPath+" successfully.");
        return res;
    }

    /**
     * Double-checked creation. The first lookup avoids locking when the sender exists, and the
     * second lookup inside the lock stops two threads that both saw null from each building one.
     * The lock covers the whole map, so first-time creation for different paths is serialized too.
     * Each new sender gets its own MessagingFactory from the shared builder.
     */
    private IMessageSender getMessageSender(String entityPath) throws InterruptedException, ExecutionException, ServiceBusException {
        if(entityToSender.get(entityPath) == null) {
            synchronized (entityToSender) {
                if (entityToSender.get(entityPath) == null) {
                    MessagingFactory factory = MessagingFactory.createFromConnectionStringBuilder(builder);
                    IMessageSender sender = ClientFactory.createMessageSenderFromEntityPath(factory, entityPath);
                    entityToSender.put(entityPath, sender);
                }
            }
        }
        // Read again from the map rather than from a local, so the creating thread and any thread
        // that waited on the lock return the same instance.
        return entityToSender.get(entityPath);
    }

    @Override
    public Struct scheduleMessageToQueue(String queuePath, Map message) throws ServiceBusAPIException {
        // Delegates with the queue tag key; the message map must carry the scheduled enqueue time
        // that scheduleMessage reads back.
        return scheduleMessage(queuePath, message, "queue");
    }

    @Override
    public Struct scheduleMessageToTopic(String topicPath, Map message) throws ServiceBusAPIException {
        // Delegates with the topic tag key; scheduling uses the same cached sender as plain sends.
        return scheduleMessage(topicPath, message, "topic");
    }

    @Override
    public Struct scheduleMessage(String entityPath, Map message, String entityType) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("scheduleMessage", true);
        String statusCode = "Success";
        Struct res;
        try {
            IMessageSender sender = getMessageSender(entityPath);
            Message msg = new Message();
            // SBScheduleMessageMetadata fills the message, including its scheduled enqueue time.
            // The next line reads that time back and passes it as the delivery instant.
            ValidatorFiller.INSTANCE.fillObject(msg,message,SBScheduleMessageMetadata.getInstance().getConsumerMap());
            // The service answers with a sequence number for the scheduled message. That number is
            // what cancelScheduledMessage needs to withdraw the message before its time.
            long sequenceNumber = sender.scheduleMessage(msg,msg.getScheduledEnqueueTimeUtc());
            res = new Struct();
            res.put("status_code", Integer.toString(HttpServletResponse.SC_OK));
            // sequenceNumber is stored as a long beside the string status code, so CFML callers
            // can keep it for a later cancel.
            res.put("sequenceNumber", sequenceNumber);
        } catch (InterruptedException | ServiceBusException | ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "ScheduleMessageError", entityPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("scheduleMessage", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute(entityType, entityPath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : scheduleMessage operation for "+entityPath+" successful.");
        return res;
    }

    @Override
    public Struct cancelScheduledQueueMessage(String queuePath, long sequenceNumber) throws ServiceBusAPIException {
        // Delegates with the queue tag key; the sequence number is the one scheduleMessageToQueue
        // returned.
        return cancelScheduledMessage(queuePath, sequenceNumber, "queue");
    }

    @Override
    public Struct cancelScheduledTopicMessage(String topicPath, long sequenceNumber) throws ServiceBusAPIException {
        // Delegates with the topic tag key; the sequence number is the one scheduleMessageToTopic
        // returned.
        return cancelScheduledMessage(topicPath, sequenceNumber, "topic");
    }

    @Override
    public Struct cancelScheduledMessage(String entityPath, long sequenceNumber, String entityType) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("cancelScheduledMessage", true);
        String statusCode = "Success";
        Struct res;
        try{
            // Uses the same cached sender as scheduling. The sequence number must be one the
            // service returned for a message scheduled on this path.
            IMessageSender sender = getMessageSender(entityPath);
            sender.cancelScheduledMessage(sequenceNumber);
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException | ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "CancelScheduleMessageError", entityPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("cancelScheduledMessage", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute(entityType, entityPath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : cancelScheduleMessage operation for "+entityPath+" successful.");
        return res;
    }

    @Override
    public Struct abandonMessage(String queuePath, Map message) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("abandonMessage", true);
        String statusCode = "Success";
        Struct res;
        try{
            // SBChangeMessageStateProperties gathers lockToken, propertiesToModify and the
            // dead-letter fields from the map. The same holder and metadata drive abandon, defer,
            // dead-letter and complete.
            SBChangeMessageStateProperties properties = new SBChangeMessageStateProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,message,
                    SBChangeMessageStateMetadata.getInstance().getConsumerMap());
            // A null mode selects the cached peek-lock receiver for the path. That is the receiver
            // receiveMessage uses when no receive mode is given, and only peek-lock deliveries
            // carry lock tokens to settle.
            IMessageReceiver receiver = getMessageReceiver(queuePath, null);
            // Abandon releases the lock so the message can be delivered again, applying
            // propertiesToModify to its user properties.
            receiver.abandon(properties.getLockToken(),properties.getPropertiesToModify());
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException | ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "AbandonMessageError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("abandonMessage", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : abandonMessage operation successful for "+queuePath+".");
        return res;
    }

    @Override
    public Struct deferMessage(String queuePath, Map message) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("deferMessage", true);
        String statusCode = "Success";
        Struct res;
        try {
            SBChangeMessageStateProperties properties = new SBChangeMessageStateProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,message,
                    SBChangeMessageStateMetadata.getInstance().getConsumerMap());
            IMessageReceiver receiver = getMessageReceiver(queuePath, null);
            // A deferred message stays in the entity and can be fetched again only by its sequence
            // number, through receiveDeferredMessage on the same peek-lock receiver.
            receiver.defer(properties.getLockToken(),properties.getPropertiesToModify());
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException | ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "DeferMessageError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("deferMessage", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : deferMessage operation successful for "+queuePath+".");
        return res;
    }

    @Override
    public Struct deadLetterMessage(String queuePath, Map message) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("deadLetterMessage", true);
        String statusCode = "Success";
        Struct res;
        try {
            SBChangeMessageStateProperties properties = new SBChangeMessageStateProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,message,
                    SBChangeMessageStateMetadata.getInstance().getConsumerMap());
            IMessageReceiver receiver = getMessageReceiver(queuePath, null);
            // The reason and description travel with the message into the dead-letter sub-queue,
            // whose path getDeadletterQueuePath builds.
            receiver.deadLetter(properties.getLockToken(),properties.getDeadLetterReason(),
                    properties.getDeadLetterErrorDescription(),properties.getPropertiesToModify());
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException | ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "DeadLetterMessageError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("deadLetterMessage", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : deadLetterMessage operation successful for "+queuePath+".");
        return res;
    }

    @Override
    public Struct completeMessage(String queuePath, Map message) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("completeMessage", true);
        String statusCode = "Success";
        Struct res;
        try {
            SBChangeMessageStateProperties properties = new SBChangeMessageStateProperties();
            // Filled with the same metadata as the other settle calls; only the lock token is used
            // by complete.
            ValidatorFiller.INSTANCE.fillObject(properties,message,
                    SBChangeMessageStateMetadata.getInstance().getConsumerMap());
            // The peek-lock receiver is tried first. Only an IllegalArgumentException from it
            // moves on to the queue client; InterruptedException, ServiceBusException and
            // ExecutionException skip the fallback and are wrapped below.
            try {
                getMessageReceiver(queuePath, null).complete(properties.getLockToken());
            } catch (IllegalArgumentException notDeliveredByTheReceiver) {
                // the message came to the queue's message handler, whose client holds its lock
                QueueClient client = getQueueClient(queuePath, null);
                // A null mode gives the peek-lock QueueClient, the one registerMessageHandler
                // created for this queue when its mode was null or PEEKLOCK. If no such handler
                // was registered, getQueueClient creates a new client here.
                client.complete(properties.getLockToken());
            }
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException | ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "CompleteMessageError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("completeMessage", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : completeMessage operation successful for "+queuePath+".");
        return res;
    }

    @Override
    public Struct receiveMessage(String queuePath, Map receiveMessageOptions) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("receiveMessage", true);
        String statusCode = "Success";
        Struct res;
        try {
            // The options map supplies receiveMode, maxMessageCount and serverWaitTime. The mode
            // string decides which receiver cache the next line reads.
            SBReceiveMessageProperties properties = new SBReceiveMessageProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,receiveMessageOptions,
                    SBReceiveMessageMetadata.getInstance().getConsumerMap());
            IMessageReceiver receiver = getMessageReceiver(queuePath, properties.getReceiveMode());
            // receivedMessages starts empty so the single-receive branches can add to it.
            // structMessages is filled later by messagesListToStructResponse.
            Collection receivedMessages = new ArrayList<>();
            Collection structMessages = new ArrayList<>();
            // Two tests give four cases. maxMessageCount 5 with serverWaitTime 10 calls
            // receiveBatch(5, 10 seconds); 5 with 0 calls receiveBatch(5) with the receiver's
            // default wait. A count of 0 with a wait of 10 receives one message waiting up to 10
            // seconds, and 0 with 0 receives one with the default wait. Counts at or below zero
            // take the single-message path.
            if(properties.getMaxMessageCount() > 0) {
                // receiveBatch replaces the empty list with the SDK's own collection, which can be
                // null when nothing arrived; the conversion helper accepts a null collection.
                if(properties.getServerWaitTime() > 0)
                    receivedMessages = receiver.receiveBatch(properties.getMaxMessageCount(),
                            Duration.ofSeconds(properties.getServerWaitTime()));
                else
                    receivedMessages = receiver.receiveBatch(properties.getMaxMessageCount());
            } else {
                // A single receive can return null when nothing arrives in time. The null is added
                // here and then skipped during conversion, giving an empty messages array.
                if(properties.getServerWaitTime() > 0)
                    receivedMessages.add(receiver.receive(Duration.ofSeconds(properties.getServerWaitTime())));
                else
                    receivedMessages.add(receiver.receive());
            }
            res = messagesListToStructResponse(receivedMessages,structMessages);
        } catch (InterruptedException | ServiceBusException| ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "ReceiveMessageError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("receiveMessage", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : receiveMessage operation successful for "+queuePath+".");
        return res;
    }

    /**
     * Converts each non-null SDK message to a CFML struct with beanToStruct and appends it to
     * structMessages, so empty or null input gives an empty messages array. Here status_code is
     * the integer 200, whereas most operations in this class store the string "200".
     */
    private Struct messagesListToStructResponse(Collection receivedMessages, Collection structMessages) {
        if(receivedMessages != null)
            receivedMessages.forEach(message -> {
                if(message != null)
                    structMessages.add(CloudDeserializationUtil.INSTANCE.beanToStruct(message));
            });

        Struct response = new Struct();
        response.put("status_code", HttpServletResponse.SC_OK);
        response.put("messages", structMessages);
        return response;
    }

    @Override
    public Struct receiveDeferredMessage(String queuePath, Map receiveDeferredMessageOptions) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("receiveDeferredMessage", true);
        String statusCode = "Success";
        Struct res;
        try {
            SBReceiveDeferredMessageProperties properties = new SBReceiveDeferredMessageProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,receiveDeferredMessageOptions,
                    SBReceiveDeferredMessageMetadata.getInstance().getConsumerMap());
            // Deferred messages are fetched through the peek-lock receiver, the same one
            // deferMessage used to defer them.
            IMessageReceiver receiver = getMessageReceiver(queuePath, null);
            Collection receivedMessages = new ArrayList<>();
            Collection structMessages = new ArrayList<>();
            // A sequenceNumberList, when present, wins over sequenceNumber and fetches every
            // listed message in one batch call; otherwise the single sequenceNumber is fetched.
            // For example, the list [12, 15] returns up to two structs, while no list and
            // sequenceNumber 12 returns at most one.
            if(properties.getSequenceNumberList() == null)
                receivedMessages.add(receiver.receiveDeferredMessage(properties.getSequenceNumber()));
            else
                receivedMessages.addAll(receiver.receiveDeferredMessageBatch(properties.getSequenceNumberList()));
            res = messagesListToStructResponse(receivedMessages,structMessages);
        } catch (InterruptedException | ServiceBusException| ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "ReceiveDeferredMessageError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("receiveDeferredMessage", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : receiveDeferredMessage operation successful for "+queuePath+".");
        return res;
    }

    @Override
    public Struct renewLockToken(String queuePath, String lockToken) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("renewLockToken", true);
        String statusCode = "Success";
        Struct response;
        try {
            IMessageReceiver receiver = getMessageReceiver(queuePath, null);
            // The lock token string must parse as a UUID. A malformed string makes UUID.fromString
            // throw IllegalArgumentException, which is not among the wrapped exception types. The
            // returned Instant is the message's new lock expiry.
            Instant instant = receiver.renewMessageLock(UUID.fromString(lockToken));
            response = new Struct();
            response.put("status_code", HttpServletResponse.SC_OK);
            // newLockTime is converted from the Instant by FieldTypecastUtil.getDateProperty;
            // status_code is the integer 200 here.
            response.put("newLockTime", FieldTypecastUtil.INSTANCE.getDateProperty(instant));
        } catch (InterruptedException | ServiceBusException| ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "RenewLockTokenError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("renewLockToken", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : renewLockToken operation successful for "+queuePath+".");
        return response;
    }

    @Override
    public Struct setPrefetchCount(String queuePath, int prefetchCount) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("setPrefetchCount", true);
        String statusCode = "Success";
        Struct res;
        try {
            // Applies the count to both receivers for the path. getMessageReceiver creates any
            // receiver missing from its cache, so after this call the path has a peek-lock and a
            // receive-and-delete receiver cached, even if only one existed before.
            IMessageReceiver receiver = getMessageReceiver(queuePath, null);
            if(receiver != null)
                receiver.setPrefetchCount(prefetchCount);
            // Any non-null mode other than PEEKLOCK selects the receive-and-delete cache; the
            // string RECEIVEANDDELETE is the explicit way to ask for it.
            receiver = getMessageReceiver(queuePath, "RECEIVEANDDELETE");
            if(receiver != null)
                receiver.setPrefetchCount(prefetchCount);
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException| ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "SetPrefetchCountError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("setPrefetchCount", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : setPrefetchCount operation successful for "+queuePath+".");
        return res;
    }

    @Override
    public Struct getPrefetchCount(String queuePath) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("getPrefetchCount", true);
        String statusCode = "Success";
        Struct res;
        try {
            // The result is the peek-lock receiver's count, with that receiver created first when
            // the path has none. prefetchCount is stored as an int beside the string status code.
            int prefetchCount = 0;
            IMessageReceiver receiver = getMessageReceiver(queuePath, null);
            if(receiver != null)
                prefetchCount = receiver.getPrefetchCount();
            else {
                receiver = getMessageReceiver(queuePath, "RECEIVEANDDELETE");
                if(receiver != null)
                    prefetchCount = receiver.getPrefetchCount();
            }
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
            res.put("prefetchCount",prefetchCount);
        } catch (InterruptedException | ServiceBusException| ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "GetPrefetchCountError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("getPrefetchCount", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : getPrefetchCount operation successful for "+queuePath+".");
        return res;
    }

    private IMessageReceiver getMessageReceiver(String entityPath, String receiveMode) throws
            InterruptedException, ServiceBusException, ExecutionException {
        IMessageReceiver receiver = null;
        if(receiveMode == null || "PEEKLOCK".equals(receiveMode)) {
                if(entityToPeekLockModeReceiver.get(entityPath) == null) {
                    synchronized (entityToPeekLockModeReceiver) {
                        if(entityToPeekLockModeReceiver.get(entityPath) == null) {
                            MessagingFactory factory = MessagingFactory.createFromConnectionStringBuilder(builder);
                            IMessageReceiver messageReceiver = ClientFactory.createMessageReceiverFromEntityPath(factory, entityPath,ReceiveMode.PEEKLOCK);
                            entityToPeekLockModeReceiver.put(entityPath, messageReceiver);
                        }
                    }
                }
            // Read back from the map, so callers racing on first creation all receive the instance
            // that was stored.
            receiver = entityToPeekLockModeReceiver.get(entityPath);
        } else {
            if(entityToReceiveDeleteReceiver.get(entityPath) == null) {
                synchronized (entityToReceiveDeleteReceiver) {
                    if(entityToReceiveDeleteReceiver.get(entityPath) == null) {
                        MessagingFactory factory = MessagingFactory.createFromConnectionStringBuilder(builder);
                        IMessageReceiver messageReceiver = ClientFactory.createMessageReceiverFromEntityPath(factory, entityPath,ReceiveMode.RECEIVEANDDELETE);
                        entityToReceiveDeleteReceiver.put(entityPath, messageReceiver);
                    }
                }
            }
            receiver = entityToReceiveDeleteReceiver.get(entityPath);
        }
        return receiver;
    }

    private QueueClient getQueueClient(String queuePath, String receiveMode) throws
            InterruptedException, ServiceBusException, ExecutionException {
        QueueClient client = null;
        // A connection string scoped to the queue is built on every call, even when a cached
        // client exists; this scoped builder is how a new client learns its entity path.
        ConnectionStringBuilder csBuilder = new ConnectionStringBuilder(builder.toString(),queuePath);
        if(receiveMode == null || "PEEKLOCK".equals(receiveMode)) {
            if(queueToPLModeClient.get(queuePath) == null) {
                synchronized (queueToPLModeClient) {
                    if(queueToPLModeClient.get(queuePath) == null) {
                        client = new QueueClient(csBuilder,ReceiveMode.PEEKLOCK);
                        queueToPLModeClient.put(queuePath, client);
                    }
                }
            }
            client = queueToPLModeClient.get(queuePath);
        } else {
            if(queueToRDModeClient.get(queuePath) == null) {
                synchronized (queueToRDModeClient) {
                    if(queueToRDModeClient.get(queuePath) == null) {
                        client = new QueueClient(csBuilder,ReceiveMode.RECEIVEANDDELETE);
                        queueToRDModeClient.put(queuePath, client);
                    }
                }
            }
            client = queueToRDModeClient.get(queuePath);
        }
        return client;
    }

    @Override
    public Struct listQueues() throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("listQueues",true);
        String statusCode = "Success";
        Struct res;
        try {
            List<ServiceBusQueue> queueList = new ArrayList<>();
            // Each QueueDescription from the management client is wrapped in a ServiceBusQueueImpl
            // given this client. The result carries the list under queueList and no status_code.
            managementClient.getQueues().forEach(queue -> queueList.add(new ServiceBusQueueImpl(this, queue)));
            res = new Struct();
            res.put("queueList",queueList);
        } catch (ServiceBusException | InterruptedException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "ListQueuesError"), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("listQueues", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : listQueues operation successful.");
        return res;
    }

    @Override
    public Struct listTopics() throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("listTopics",true);
        String statusCode = "Success";
        Struct res;
        try {
            List<ServiceBusTopic> topicList = new ArrayList<>();
            // Same shape as listQueues; topics are wrapped in ServiceBusTopicImpl and returned
            // under topicList.
            managementClient.getTopics().forEach(topic -> topicList.add(new ServiceBusTopicImpl(this, topic)));
            res = new Struct();
            res.put("topicList",topicList);
        } catch (ServiceBusException | InterruptedException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "ListTopicsError"), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("listTopics", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : listTopics operation successful.");
        return res;
    }

    @Override
    public Struct listSubscriptions(String topicPath) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("listSubscriptions",true);
        String statusCode = "Success";
        Struct res;
        try {
            List<ServiceBusSubscription> subscriptions = new ArrayList<>();
            // The subscription name comes from each returned description, while the topic path is
            // the argument; the list is returned under subscriptionsList.
            managementClient.getSubscriptions(topicPath)
                    .forEach(sub -> subscriptions.add(new ServiceBusSubscriptionImpl(this,sub.getSubscriptionName(),
                            topicPath,sub)));
            res = new Struct();
            res.put("subscriptionsList", subscriptions);
        } catch (ServiceBusException | InterruptedException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "ListSubsciptionsError", topicPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("listSubscriptions", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).addTagAttribute("topic", topicPath).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : listSubscriptions operation successful.");
        return res;
    }

    @Override
    public ServiceBusSubscription getSubscription(String topicPath, String subscriptionName) {
        RequestMonitorEventProcessor.onFunctionStart("getSubscription", true);
        String statusCode = "Success";
        ServiceBusSubscription res = null;
        try {
            SubscriptionDescription description =
                    managementClient.getSubscription(topicPath,subscriptionName);
            res =  new ServiceBusSubscriptionImpl(this,subscriptionName,topicPath,description);
        } catch(ServiceBusException | InterruptedException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "GetSubscriptionError",
                    topicPath,subscriptionName),ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("getSubscription", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("topic", topicPath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        return res;
    }

    @Override
    public Struct getSubscriptionRuntimeInfo(String topicPath, String subscriptionName) throws ServiceBusAPIException {
        // Both names are checked for null or empty before the monitor start event, so a failed
        // check throws IllegalArgumentException with no monitor events at all. The numbers passed
        // with the message key only fill in the message; no maximum length is checked here.
        if(topicPath != null && topicPath.length() != 0) {
            if(subscriptionName != null && subscriptionName.length() != 0) {
                RequestMonitorEventProcessor.onFunctionStart("getSubscriptionRuntimeInfo",true);
                String statusCode = "Success";
                Struct res;
                try {
                    SubscriptionRuntimeInfo subscriptionRuntimeInfo =
                            managementClient.getSubscriptionRuntimeInfo(topicPath, subscriptionName);
                    // The SDK runtime-info bean is flattened into a struct by beanToStruct, so the
                    // struct's keys follow that bean's properties.
                    res = CloudDeserializationUtil.INSTANCE.beanToStruct(subscriptionRuntimeInfo);
                } catch (ServiceBusException | InterruptedException ex) {
                    statusCode = "Failure";
                    throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                            "GetSubscriptionRuntimeInfoError", topicPath), ex);
                } finally {
                    RequestMonitorEventProcessor.onFunctionEnd("getSubscriptionRuntimeInfo", null,
                            TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code"
                                    , statusCode).addTagAttribute("topic", topicPath).getTagAttributes(), true);
                }
                logger.debug("ServiceBus : getSubscriptionRuntimeInfo operation successful for " + topicPath + ".");
                return res;
            } else {
                throw new IllegalArgumentException(RB.getString(ServiceBusClientImpl.class, "NameStringLengthError",
                        "subscriptionName", 50));
            }
        } else {
            throw new IllegalArgumentException(RB.getString(ServiceBusClientImpl.class, "NameStringLengthError",
                    "topicPath", 260));
        }
    }

    @Override
    public String getDeadletterQueuePath(String entityName) {
        RequestMonitorEventProcessor.onFunctionStart("getDeadLetterQueue", true);
        String result = EntityNameHelper.formatDeadLetterPath(entityName);
        RequestMonitorEventProcessor.onFunctionEnd("getDeadLetterQueue", null, TagAttributeList.getInstance(tagAttributeList).getTagAttributes(), true);
        return  result;
    }

    @Override
    public Struct peekMessageFromQueue(String queuePath, Map peekMessageOptions) throws ServiceBusAPIException {
        // Peeks the queue path directly, tagging the end event with queue.
        return peekMessage(queuePath,peekMessageOptions,"queue");
    }

    @Override
    public Struct peekMessageFromSubscription(String topicPath, String subscriptionName, Map peekMessageOptions) throws ServiceBusAPIException {
        // Peeks a subscription by its formatted entity path. Topic "sales" and subscription
        // "audit" become "sales/subscriptions/audit", which is also the key in the receiver cache.
        return peekMessage(EntityNameHelper.formatSubscriptionPath(topicPath,subscriptionName),
                peekMessageOptions,"subscription");
    }

    @Override
    public Struct peekMessage(String entityPath, Map peekMessageOptions, String entityType) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("peekMessage", true);
        String statusCode = "Success";
        Struct res;
        try {
            SBPeekMessageProperties properties = new SBPeekMessageProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,peekMessageOptions,
                    SBPeekMessageMetadata.getInstance().getConsumerMap());
            // The peek-lock receiver doubles as the browser, since IMessageReceiver extends
            // IMessageBrowser. Peeking neither locks nor removes messages.
            IMessageBrowser browser = getMessageReceiver(entityPath, null);
            Collection receivedMessages = new ArrayList<>();
            Collection structMessages = new ArrayList<>();
            // -1 means not set for both options. messageCount 10 with fromSequenceNumber 40 peeks
            // up to 10 messages starting at sequence 40, and messageCount 10 alone peeks up to 10
            // with no starting point. With no count, 40 peeks the single message at 40, and
            // neither set peeks one message. A count of 0 is not the sentinel, so it takes the
            // batch path.
            if(properties.getMessageCount() != -1) {
                if(properties.getFromSequenceNumber() != -1L)
                    receivedMessages.addAll(browser.peekBatch(properties.getFromSequenceNumber(),
                            properties.getMessageCount()));
                else
                    receivedMessages.addAll(browser.peekBatch(properties.getMessageCount()));
            } else {
                // A single peek can return null when there is nothing to see;
                // messagesListToStructResponse discards it.
                if(properties.getFromSequenceNumber() != -1L)
                    receivedMessages.add(browser.peek(properties.getFromSequenceNumber()));
                else
                    receivedMessages.add(browser.peek());
            }
            res = messagesListToStructResponse(receivedMessages,structMessages);
        } catch (InterruptedException | ServiceBusException| ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "PeekMessageError", entityPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("peekMessage", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute(entityType, entityPath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : peekMessage operation successful for "+entityPath+".");
        return res;
    }

    @Override
    public Struct getQueueRuntimeInfo(String queuePath) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("getQueueRuntimeInfo", true);
        String statusCode = "Success";
        Struct res;
        try {
            // Runtime info, such as the message counts the service reports, is fetched separately
            // from the description and flattened with beanToStruct.
            QueueRuntimeInfo queueRuntimeInfo = managementClient.getQueueRuntimeInfo(queuePath);
            res = CloudDeserializationUtil.INSTANCE.beanToStruct(queueRuntimeInfo);
        } catch (ServiceBusException | InterruptedException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "GetQueueRuntimeInfoError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("getQueueRuntimeInfo", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : getQueueRuntimeInfo operation successful for "+queuePath+".");
        return res;
    }

    @Override
    public ServiceBusTopic createTopic(String topicPath) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("createTopic", true);
        String statusCode = "Success";
        ServiceBusTopic res;
        try {
            // Creates the topic with service defaults and wraps the description the service
            // returns.
            TopicDescription response = managementClient.createTopic(topicPath);
            res = new ServiceBusTopicImpl(this, response);
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "CreateTopicError", topicPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("createTopic", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).addTagAttribute("topic", topicPath).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : topic created "+topicPath+".");
        return res;
    }

    @Override
    public ServiceBusTopic getTopic(String topicPath) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("getTopic", true);
        String statusCode = "Success";
        ServiceBusTopic res;
        try {
            // Read-only lookup; failures surface as ServiceBusAPIException carrying the
            // GetTopicError message.
            TopicDescription response = managementClient.getTopic(topicPath);
            res = new ServiceBusTopicImpl(this, response);
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "GetTopicError", topicPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("getTopic", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).addTagAttribute("topic", topicPath).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : getTopic operation successful for "+topicPath+".");
        return res;
    }

    @Override
    public ServiceBusTopic createTopic(String topicPath, Map topicDescription) throws
            ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("createTopic", true);
        String statusCode = "Success";
        ServiceBusTopic res;
        try {
            // Same pattern as createQueue with a map. A new TopicDescription named by the path is
            // filled through SBTopicMetadata's consumers and sent whole.
            TopicDescription description = new TopicDescription(topicPath);
            ValidatorFiller.INSTANCE.fillObject(description,topicDescription,
                    SBTopicMetadata.getInstance().getConsumerMap());
            TopicDescription response = managementClient.createTopic(description);
            res = new ServiceBusTopicImpl(this, response);
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "CreateTopicError", topicPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("createTopic", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).addTagAttribute("topic", topicPath).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : topic created with specified properties "+topicPath+".");
        return res;
    }

    @Override
    public ServiceBusTopic updateTopic(String topicPath, Map topicDescription) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("updateTopic", true);
        String statusCode = "Success";
        ServiceBusTopic res;
        try {
            // Fetch, apply the map, update, mirroring updateQueue, so the update starts from the
            // topic's current service-side description.
            TopicDescription description = managementClient.getTopic(topicPath);
            ValidatorFiller.INSTANCE.fillObject(description,topicDescription,
                    SBTopicMetadata.getInstance().getConsumerMap());
            TopicDescription response = managementClient.updateTopic(description);
            res = new ServiceBusTopicImpl(this, response);
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "UpdateTopicError", topicPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("updateTopic", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).addTagAttribute("topic", topicPath).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : topic updated with speicified properties "+topicPath+".");
        return res;
    }

    @Override
    public Struct deleteTopic(String topicPath) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("deleteTopic", true);
        String statusCode = "Success";
        Struct res;
        try {
            // Only the sender cache is cleared, since a topic path is used here only for sending;
            // receiving from a topic goes through subscription paths.
            managementClient.deleteTopic(topicPath);
            entityToSender.remove(topicPath);
            res = new Struct();
            res.put("status_code", Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "DeleteTopicError", topicPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("deleteTopic", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).addTagAttribute("topic", topicPath).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : topic deleted "+topicPath+".");
        return res;
    }

    @Override
    public Struct getTopicRuntimeInfo(String topicPath) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("getTopicRuntimeInfo", true);
        String statusCode = "Success";
        Struct res;
        try {
            // Same as getQueueRuntimeInfo but for a topic; the struct's keys follow
            // TopicRuntimeInfo's properties.
            TopicRuntimeInfo topicRuntimeInfo = managementClient.getTopicRuntimeInfo(topicPath);
            res = CloudDeserializationUtil.INSTANCE.beanToStruct(topicRuntimeInfo);
        } catch (ServiceBusException | InterruptedException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "GetTopicRuntimeInfoError", topicPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("getTopicRuntimeInfo", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).addTagAttribute("topic", topicPath).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : getTopicRuntimeInfo operation successful for "+topicPath+".");
        return res;
    }

    @Override
    public ServiceBusSubscription subscribe(String topicPath, Object subscription) throws ServiceBusAPIException {
            // Picks an overload by runtime type. A String is a bare subscription name and goes to
            // the four-parameter overload; a Map is a full description and goes to the
            // three-parameter one. Anything else, null included, raises IllegalArgumentException.
            if(subscription instanceof String) {
                return subscribe(topicPath,Cast._String(subscription), null, null);
            } else if(subscription instanceof Map) {
                return subscribe(topicPath, Cast._Map(subscription), null);
            }
            else
                throw new IllegalArgumentException(RB.getString(ServiceBusClientImpl.class, "SubscribeIllegalArgError"));
    }

    /**
     * The dummyParam argument only gives this overload its three-parameter shape, which
     * invokeSubscribe selects when three named arguments arrive. The map is applied before the try
     * block, so only the create call's InterruptedException and ServiceBusException are wrapped as
     * SubscribeError.
     */
    public ServiceBusSubscription subscribe(String topicPath, Map subscription, Object dummyParam) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("subscribe", true);
        String statusCode = "Success";
        SBSubscriptionProperties properties = new SBSubscriptionProperties();
        // The topic path comes from the argument, and the subscription name and other settings
        // come from the map through SBSubscriptionMetadata.
        properties.setTopicPath(topicPath);
        ValidatorFiller.INSTANCE.fillObject(properties, subscription,
                SBSubscriptionMetadata.getInstance().getConsumerMap());
        ServiceBusSubscription res;
        try {
            SubscriptionDescription description = managementClient.createSubscription(properties.getDescription());
            res = new ServiceBusSubscriptionImpl(this, properties.getSubscriptionName(), properties.getTopicPath(), description);
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "SubscribeError"), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("subscribe", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode)
                    .addTagAttribute("topic", topicPath).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : subscription created.");
        return res;
    }

    /**
     * Validates both names before any monitor event. Null and empty strings alike fail, each
     * wrapping a new NullPointerException as cause. The two extra parameters make this the
     * four-argument overload for invokeSubscribe.
     */
    public ServiceBusSubscription subscribe(String topicPath, String subscriptionName, Object dummyParam, Object dummyParam2) throws ServiceBusAPIException {
        if(topicPath == null || topicPath.length() == 0)
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "NullValueNotAllowedException", "topicpath"), new NullPointerException());
        else if(subscriptionName==null || subscriptionName.length() == 0)
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "NullValueNotAllowedException", "subscriptionname"), new NullPointerException());
        else {
            RequestMonitorEventProcessor.onFunctionStart("subscribe", true);
            String statusCode = "Success";
            ServiceBusSubscription res;
            try {
                // Creates the subscription with service defaults; only topic and name are sent.
                SubscriptionDescription description = managementClient.createSubscription(topicPath, subscriptionName);
                res = new ServiceBusSubscriptionImpl(this, subscriptionName, topicPath, description);
            } catch (InterruptedException | ServiceBusException ex) {
                statusCode = "Failure";
                throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "SubscribeError"), ex);
            } finally {
                RequestMonitorEventProcessor.onFunctionEnd("subscribe", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode)
                        .addTagAttribute("topic", topicPath).getTagAttributes(), true);
            }
            logger.debug("ServiceBus : subscription created.");
            return res;
        }
    }

    @Override
    public Struct unsubscribe(String topicPath, String subscriptionName) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("unsubscribe", true);
        String statusCode = "Success";
        try {
            // The service delete runs first. If it throws, the wrapped exception leaves both
            // subscription client caches untouched.
            managementClient.deleteSubscription(topicPath, subscriptionName);
            // Cached subscription clients are keyed by the formatted path, so the same formatting
            // finds them. Each removed client is closed asynchronously and its future is not
            // awaited, so this call can return before the close finishes.
            String subscriptionPath = EntityNameHelper.formatSubscriptionPath(topicPath, subscriptionName);
            Optional.ofNullable(subscriptionToPLModeClient.remove(subscriptionPath)).ifPresent(SubscriptionClient::closeAsync);
            Optional.ofNullable(subscriptionToRDModeClient.remove(subscriptionPath)).ifPresent(SubscriptionClient::closeAsync);
            Struct res = new Struct();
            res.put("status_code", Integer.toString(HttpServletResponse.SC_OK));
            logger.debug("ServiceBus : subscription removed.");
            return res;
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class, "UnsubscribeError", topicPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("unsubscribe", null, TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode)
                    .addTagAttribute("topic", topicPath).getTagAttributes(), true);
        }
    }

    private SubscriptionClient getSubscriptionClient(String subscriptionPath, String receiveMode) throws
            InterruptedException, ServiceBusException {
        SubscriptionClient subscriber = null;
        ConnectionStringBuilder subscriptionConStrBuilder =
                new ConnectionStringBuilder(builder.toString(), subscriptionPath);
        if(receiveMode == null || "PEEKLOCK".equals(receiveMode)) {
            if (subscriptionToPLModeClient.get(subscriptionPath) == null) {
                synchronized (subscriptionToPLModeClient) {
                    if (subscriptionToPLModeClient.get(subscriptionPath) == null) {
                        SubscriptionClient messageSubscriber = new SubscriptionClient(subscriptionConStrBuilder,
                                ReceiveMode.PEEKLOCK);
                        subscriptionToPLModeClient.put(subscriptionPath, messageSubscriber);
                    }
                }
            }
            subscriber = subscriptionToPLModeClient.get(subscriptionPath);
        } else {
            if (subscriptionToRDModeClient.get(subscriptionPath) == null) {
                synchronized (subscriptionToRDModeClient) {
                    if (subscriptionToRDModeClient.get(subscriptionPath) == null) {
                        SubscriptionClient messageSubscriber = new SubscriptionClient(subscriptionConStrBuilder,
                                ReceiveMode.RECEIVEANDDELETE);
                        subscriptionToRDModeClient.put(subscriptionPath, messageSubscriber);
                    }
                }
            }
            subscriber = subscriptionToRDModeClient.get(subscriptionPath);
        }
        return subscriber;
    }

    @Override
    public Struct abandonSubscriptionMessage(String formattedSubscriptionPath, Map message) {
        RequestMonitorEventProcessor.onFunctionStart("abandonSubscriptionMessage", true);
        String statusCode = "Success";
        Struct res;
        try{
            SBChangeMessageStateProperties properties = new SBChangeMessageStateProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,message,
                    SBChangeMessageStateMetadata.getInstance().getConsumerMap());
            // Uses the peek-lock subscription client, the same one a handler registered with a
            // null or PEEKLOCK mode receives through.
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, null);
            subscriptionClient.abandon(properties.getLockToken(),properties.getPropertiesToModify());
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "AbandonSubscriptionMessageError", formattedSubscriptionPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("abandonSubscriptionMessage", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : abandonMessage operation successful for "+formattedSubscriptionPath+".");
        return res;
    }

    @Override
    public Struct abandonSubscriptionMessage(String topicPath, String subscriptionName, Map message) {
        RequestMonitorEventProcessor.onFunctionStart("abandonSubscriptionMessage", true);
        String statusCode = "Success";
        String formattedSubscriptionPath = null;
        Struct res;
        try{
            // Topic "billing" and subscription "ledger" become "billing/subscriptions/ledger",
            // which is the key under which the subscription client is cached.
            formattedSubscriptionPath = EntityNameHelper.formatSubscriptionPath(topicPath,subscriptionName);
            SBChangeMessageStateProperties properties = new SBChangeMessageStateProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,message,
                    SBChangeMessageStateMetadata.getInstance().getConsumerMap());
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath,null);
            subscriptionClient.abandon(properties.getLockToken(),properties.getPropertiesToModify());
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "AbandonSubscriptionMessageError", formattedSubscriptionPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("abandonSubscriptionMessage", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).addTagAttribute("topic", topicPath).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : abandonMessage operation successful for "+formattedSubscriptionPath+".");
        return res;
    }

    @Override
    public Struct deadLetterSubscriptionMessage(String formattedSubscriptionPath, Map message) {
        RequestMonitorEventProcessor.onFunctionStart("deadLetterSubscriptionMessage", true);
        String statusCode = "Success";
        Struct res;
        try {
            SBChangeMessageStateProperties properties = new SBChangeMessageStateProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,message,
                    SBChangeMessageStateMetadata.getInstance().getConsumerMap());
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, null);
            // Moves the locked message into the subscription's dead-letter sub-queue with the
            // given reason and description.
            subscriptionClient.deadLetter(properties.getLockToken(),properties.getDeadLetterReason(),
                    properties.getDeadLetterErrorDescription(),properties.getPropertiesToModify());
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "DeadLetterSubscriptionMessageError", formattedSubscriptionPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("deadLetterSubscriptionMessage", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : deadLetter operation successful for "+formattedSubscriptionPath+".");
        return res;
    }

    @Override
    public Struct deadLetterSubscriptionMessage(String topicPath, String subscriptionName, Map message) {
        RequestMonitorEventProcessor.onFunctionStart("deadLetterSubscriptionMessage", true);
        String statusCode = "Success";
        String formattedSubscriptionPath = null;
        Struct res;
        try {
            formattedSubscriptionPath = EntityNameHelper.formatSubscriptionPath(topicPath,subscriptionName);
            SBChangeMessageStateProperties properties = new SBChangeMessageStateProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,message,
                    SBChangeMessageStateMetadata.getInstance().getConsumerMap());
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, null);
            subscriptionClient.deadLetter(properties.getLockToken(),properties.getDeadLetterReason(),
                    properties.getDeadLetterErrorDescription(),properties.getPropertiesToModify());
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "DeadLetterSubscriptionMessageError", formattedSubscriptionPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("deadLetterSubscriptionMessage", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).addTagAttribute("topic", topicPath).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : deadLetter operation successful for "+formattedSubscriptionPath+".");
        return res;
    }

    @Override
    public Struct completeSubscriptionMessage(String formattedSubscriptionPath, Map message) {
        RequestMonitorEventProcessor.onFunctionStart("completeSubscriptionMessage", true);
        String statusCode = "Success";
        Struct res;
        try {
            SBChangeMessageStateProperties properties = new SBChangeMessageStateProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,message,
                    SBChangeMessageStateMetadata.getInstance().getConsumerMap());
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, null);
            subscriptionClient.complete(properties.getLockToken());
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "CompleteSubscriptionMessageError", formattedSubscriptionPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("completeSubscriptionMessage", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : completeMessage operation successful for "+formattedSubscriptionPath+".");
        return res;
    }

    @Override
    public Struct completeSubscriptionMessage(String topicPath, String subscriptionName, Map message) {
        RequestMonitorEventProcessor.onFunctionStart("completeSubscriptionMessage", true);
        String statusCode = "Success";
        String formattedSubscriptionPath = null;
        Struct res;
        try {
            formattedSubscriptionPath = EntityNameHelper.formatSubscriptionPath(topicPath,subscriptionName);
            SBChangeMessageStateProperties properties = new SBChangeMessageStateProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,message,
                    SBChangeMessageStateMetadata.getInstance().getConsumerMap());
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, null);
            subscriptionClient.complete(properties.getLockToken());
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "CompleteSubscriptionMessageError", formattedSubscriptionPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("completeSubscriptionMessage", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("topic", topicPath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : completeMessage operation successful for "+formattedSubscriptionPath+".");
        return res;
    }

    @Override
    public Struct setSubscriptionPrefetchCount(String formattedSubscriptionPath, int prefetchCount) {
        RequestMonitorEventProcessor.onFunctionStart("setSubscriptionPrefetchCount", true);
        String statusCode = "Success";
        Struct res;
        try {
            // As with setPrefetchCount, both modes get the count. Both clients end up cached for
            // the path, because getSubscriptionClient creates any that are missing.
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, null);
            if(subscriptionClient != null)
                subscriptionClient.setPrefetchCount(prefetchCount);
            subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, "RECEIVEANDDELETE");
            if(subscriptionClient != null)
                subscriptionClient.setPrefetchCount(prefetchCount);
            res = new Struct();
            res.put("status_code", Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "SetSubscriptionPrefetchCountError", formattedSubscriptionPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("setSubscriptionPrefetchCount", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : setSubscriptionPrefetchCount operation successful for "+formattedSubscriptionPath+".");
        return res;
    }

    @Override
    public Struct getSubscriptionPrefetchCount(String formattedSubscriptionPath) {
        RequestMonitorEventProcessor.onFunctionStart("getSubscriptionPrefetchCount", true);
        String statusCode = "Success";
        Struct res;
        try {
            int prefetchCount = 0;
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, null);
            if(subscriptionClient != null)
                prefetchCount = subscriptionClient.getPrefetchCount();
            // The receive-and-delete client is read last and overwrites the peek-lock value, so
            // the result is that client's count. For example, counts of 10 and 0 return 0. The
            // call also creates both clients when they are absent.
            subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, "RECEIVEANDDELETE");
            if(subscriptionClient != null)
                prefetchCount = subscriptionClient.getPrefetchCount();
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
            res.put("prefetchCount",prefetchCount);
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "GetSubscriptionPrefetchCountError", formattedSubscriptionPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("getSubscriptionPrefetchCount", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : getSubscriptionPrefetchCount operation successful for "+formattedSubscriptionPath+".");
        return res;
    }

    @Override
    public Struct getSubscriptionPrefetchCount(String topicPath, String subscriptionName) {
        RequestMonitorEventProcessor.onFunctionStart("getSubscriptionPrefetchCount", true);
        String statusCode = "Success";
        String formattedSubscriptionPath = EntityNameHelper.formatSubscriptionPath(topicPath,subscriptionName);
        Struct res;
        try {
            int prefetchCount = 0;
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath,null);
            if(subscriptionClient != null)
                prefetchCount = subscriptionClient.getPrefetchCount();
            subscriptionClient = getSubscriptionClient(formattedSubscriptionPath,"RECEIVEANDDELETE");
            if(subscriptionClient != null)
                prefetchCount = subscriptionClient.getPrefetchCount();
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
            res.put("prefetchCount",prefetchCount);
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "GetSubscriptionPrefetchCountError", formattedSubscriptionPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("getSubscriptionPrefetchCount", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : getSubscriptionPrefetchCount operation successful for "+formattedSubscriptionPath+".");
        return res;
    }

    @Override
    public Struct getSubscriptionRules(String formattedSubscriptionPath) {
        RequestMonitorEventProcessor.onFunctionStart("getSubscriptionRules", true);
        String statusCode = "Success";
        Struct res;
        try {
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, null);
            // getRules blocks until the service answers. When it returns null, the result has no
            // rules key at all, only status_code.
            Collection<RuleDescription> rules = subscriptionClient.getRules();
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
            if(rules != null) {
                List<Struct> structRules = new ArrayList<>();
                // Each RuleDescription becomes a struct through beanToStruct, in the collection's
                // iteration order.
                rules.forEach(rule -> structRules.add(CloudDeserializationUtil.INSTANCE.beanToStruct(rule)));
                res.put("rules", structRules);
            }
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "GetSubscriptionRulesError", formattedSubscriptionPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("getSubscriptionRules", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : getSubscriptionRules operation successful for "+formattedSubscriptionPath+".");
        return res;
    }

    @Override
    public Struct getSubscriptionRules(String topicPath, String subscriptionName) {
        RequestMonitorEventProcessor.onFunctionStart("getSubscriptionRules", true);
        String formattedSubscriptionPath = EntityNameHelper.formatSubscriptionPath(topicPath,subscriptionName);
        String statusCode = "Success";
        Struct res;
        try {
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, null);
            Collection<RuleDescription> rules = subscriptionClient.getRules();
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
            if(rules != null) {
                List<Struct> structRules = new ArrayList<>();
                rules.forEach(rule -> structRules.add(CloudDeserializationUtil.INSTANCE.beanToStruct(rule)));
                res.put("rules", structRules);
            }
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "GetSubscriptionRulesError", formattedSubscriptionPath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("getSubscriptionRules", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : getSubscriptionRules operation successful for "+formattedSubscriptionPath+".");
        return res;
    }

    @Override
    public Struct addSubscriptionRule(String topicPath, String subscriptionName, Map rule) {
        RequestMonitorEventProcessor.onFunctionStart("addSubscriptionRule", true);
        String statusCode = "Success";
        Struct res;
        try {
            String formattedSubscriptionPath = EntityNameHelper.formatSubscriptionPath(topicPath, subscriptionName);
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, null);
            // The rule name comes from the map; the filter, and for sql an action, is chosen below
            // from the type string.
            RuleDescription ruleDescription = new RuleDescription();
            SBSubscriptionRuleProperties properties = new SBSubscriptionRuleProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,rule,
                    SBSubscriptionRuleMetadata.getInstance().getConsumerMap());
            ruleDescription.setName(properties.getName());

            // type is matched case-sensitively against true, false, sql and correlation. Any other
            // string leaves the RuleDescription with whatever filter its no-argument constructor
            // gave it. A null type throws NullPointerException from the switch on a String.
            switch(properties.getType()) {
                case "true":
                    ruleDescription.setFilter(new TrueFilter());
                    break;
                case "false":
                    ruleDescription.setFilter(new FalseFilter());
                    break;
                // Only the sql type also sets an action, built from sqlFilterAction, beside the
                // SqlFilter built from sqlFilterCondition.
                case "sql":
                    ruleDescription.setFilter(new SqlFilter(properties.getSqlFilterCondition()));
                    ruleDescription.setAction(new SqlRuleAction(properties.getSqlFilterAction()));
                    break;
                case "correlation":
                    // Copies seven fields from the properties holder into one CorrelationFilter:
                    // label, user properties, replyTo, to, correlationId, messageId and
                    // contentType.
                    CorrelationFilter filter = new CorrelationFilter();
                    filter.setLabel(properties.getLabel());
                    filter.setProperties(properties.getMessageProperties());
                    filter.setReplyTo(properties.getReplyTo());
                    filter.setTo(properties.getTo());
                    filter.setCorrelationId(properties.getCorrelationId());
                    filter.setMessageId(properties.getMessageId());
                    filter.setContentType(properties.getContentType());
                    ruleDescription.setFilter(filter);
                    break;
            }

            // Added through the peek-lock subscription client, which is created for the path if it
            // has none yet.
            subscriptionClient.addRule(ruleDescription);
            res = new Struct();
            res.put("status_code", Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "AddSubscriptionRuleError", subscriptionName), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("addSubscriptionRule", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("topic", topicPath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : addSubscriptionRule operation successful for "+subscriptionName+".");
        return res;
    }

    @Override
    public Struct removeSubscriptionRule(String topicPath, String subscriptionName, String ruleName) {
        RequestMonitorEventProcessor.onFunctionStart("removeSubscriptionRule", true);
        String statusCode = "Success";
        Struct res;
        try{
            String formattedSubscriptionPath = EntityNameHelper.formatSubscriptionPath(topicPath, subscriptionName);
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, null);
            // Removes the rule by name through the cached peek-lock subscription client for the
            // formatted path.
            subscriptionClient.removeRule(ruleName);
            res = new Struct();
            res.put("status_code",Integer.toString(HttpServletResponse.SC_OK));
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "RemoveSubscriptionRuleError", subscriptionName), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("removeSubscriptionRule", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("topic", topicPath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : removeSubscriptionRule operation successful for "+subscriptionName+".");
        return res;
    }

    @Override
    public void registerMessageHandler(String topicPath, String subscriptionName, Map messageHandler) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("registerMessageHandler", true);
        String statusCode = "Success";
        // Properties are filled before the try, so only the client lookup and registration
        // failures are wrapped as RegisterMessageHandlerError.
        SBMessageHandlerProperties properties = new SBMessageHandlerProperties();
        ValidatorFiller.INSTANCE.fillObject(properties,messageHandler,
                SBMessageHandlerMetadata.getInstance().getConsumerMap());
        String formattedSubscriptionPath = EntityNameHelper.formatSubscriptionPath(topicPath, subscriptionName);
        try {
            // The receive mode in the handler options picks which cached client pumps messages.
            // Subscription complete, abandon and dead-letter go through the peek-lock client,
            // which is the one a handler gets with a null or PEEKLOCK mode.
            SubscriptionClient subscriptionClient = getSubscriptionClient(formattedSubscriptionPath, properties.getReceiveMode());
            // The current FusionContext, its page context and the current request monitor data are
            // captured at registration. They are handed to SBMessageHandler together with the
            // onSuccess and onError callbacks and a subscription object for this topic and name.
            SBMessageHandler msgHandler = new SBMessageHandler(properties.getOnSuccess(), properties.getOnError(),
                    FusionContext.getCurrent(), FusionContext.getCurrent().pageContext,
                    new ServiceBusSubscriptionImpl(this,subscriptionName,topicPath), RequestMonitorData.getCurrent());
            // MessageHandlerOptions takes maxConcurrentCalls, autoComplete and
            // maxAutoRenewDuration in that order. Executor.getInstance supplies the executor the
            // SDK runs the handler on.
            subscriptionClient.registerMessageHandler(msgHandler.getJavaMessageHandler(),
                    new MessageHandlerOptions(properties.getMaxConcurrentCalls(), properties.isAutoComplete(),
                            properties.getMaxAutoRenewDuration()),
                    Executor.getInstance());
        } catch (InterruptedException | ServiceBusException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "RegisterMessageHandlerError", subscriptionName), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("registerMessageHandler", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("topic", topicPath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : registerMessageHandler operation successful for "+subscriptionName+".");
    }

    @Override
    public void registerMessageHandler(String queuePath, Map messageHandler) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("registerMessageHandler", true);
        String statusCode = "Success";
        SBMessageHandlerProperties properties = new SBMessageHandlerProperties();
        ValidatorFiller.INSTANCE.fillObject(properties,messageHandler,
                SBMessageHandlerMetadata.getInstance().getConsumerMap());
        try {
            // Queue clients are cached per receive mode; completeMessage falls back to the
            // peek-lock one when the receiver does not recognize a lock token.
            QueueClient client = getQueueClient(queuePath, properties.getReceiveMode());
            // managementClient.getQueue also runs here, so a failure to read the queue's
            // description stops registration before the handler is attached.
            SBMessageHandler msgHandler = new SBMessageHandler(properties.getOnSuccess(),properties.getOnError(),
                    FusionContext.getCurrent(),FusionContext.getCurrent().pageContext, new ServiceBusQueueImpl(this,
                    managementClient.getQueue(queuePath)), RequestMonitorData.getCurrent());
            client.registerMessageHandler(msgHandler.getJavaMessageHandler(),
                    new MessageHandlerOptions(properties.getMaxConcurrentCalls(), properties.isAutoComplete(),
                            properties.getMaxAutoRenewDuration()),
                    Executor.getInstance());
        } catch (InterruptedException | ServiceBusException | ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "RegisterMessageHandlerError", queuePath), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("registerMessageHandler", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute("queue", queuePath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : registerMessageHandler operation successful for "+queuePath+".");
    }

    @Override
    public String generateSasToken(String entityPath, String entityType, Map sasRule) throws ServiceBusAPIException {
        RequestMonitorEventProcessor.onFunctionStart("generateSasToken", true);
        String statusCode = "Success";
        String token = null;
        try {
            SBGenerateTokenProperties properties = new SBGenerateTokenProperties();
            ValidatorFiller.INSTANCE.fillObject(properties,sasRule,
                    SBGenerateTokenMetadata.getInstance().getConsumerMap());
            // createSasRule changes the entity on the service side. It writes the rule into the
            // topic's or queue's authorization rules and returns the first rule of the updated
            // description, whose key name and primary key sign the token.
            SharedAccessAuthorizationRule rule = createSasRule(entityPath,entityType,
                    properties.getAuthorizationRule());
            SharedAccessSignatureTokenProvider sasTokenProvider = new SharedAccessSignatureTokenProvider(
                    rule.getKeyName(), rule.getPrimaryKey(), properties.getExpiryInSeconds());
            // The audience is the endpoint resolved against the entity path by URI.resolve. When
            // the endpoint's path ends in a slash, the entity path is appended after it; without
            // the trailing slash, the entity path replaces the endpoint's last path segment.
            String tokenAudience = URI.create(properties.getEndpoint()).resolve(entityPath).toString();
            // get() waits on the future, so this call blocks. A failure inside it arrives as
            // ExecutionException and is wrapped like the others.
            token = sasTokenProvider.getSecurityTokenAsync(tokenAudience).get().getTokenValue();
        } catch (ServiceBusException | InterruptedException | ExecutionException ex) {
            statusCode = "Failure";
            throw new ServiceBusAPIException(RB.getString(ServiceBusClientImpl.class,
                    "GenerateTokenError"), ex);
        } finally {
            RequestMonitorEventProcessor.onFunctionEnd("generateSasToken", null,
                    TagAttributeList.getInstance(tagAttributeList).addTagAttribute(entityType, entityPath).addTagAttribute("status_code", statusCode).getTagAttributes(), true);
        }
        logger.debug("ServiceBus : generateToken operation successful.");
        return token;
    }

    private SharedAccessAuthorizationRule createSasRule(String entityPath, String entityType, AuthorizationRule rule) throws
            InterruptedException, ServiceBusException {
        switch(entityType.toLowerCase()) {
            case "topic":
                TopicDescription topicDescription = managementClient.getTopic(entityPath);
                topicDescription.setAuthorizationRules(withRule(topicDescription.getAuthorizationRules(), rule));
                TopicDescription updatedTopicDescription = managementClient.updateTopic(topicDescription);
                // The cast relies on the first rule being a shared-access rule; withRule places
                // the new rule at the head of the list sent to the service.
                return (SharedAccessAuthorizationRule) updatedTopicDescription.getAuthorizationRules().get(0);
            case "queue":
                QueueDescription queueDescription = managementClient.getQueue(entityPath);
                AuthorizationRule defaultRule = new SharedAccessAuthorizationRule("ruleWith",
                        Arrays.asList(AccessRights.Manage, AccessRights.Listen, AccessRights.Send));
                queueDescription.setAuthorizationRules(withRule(queueDescription.getAuthorizationRules(), rule != null ? rule : defaultRule));
                QueueDescription updatedQueueDescription = managementClient.updateQueue(queueDescription);
                return (SharedAccessAuthorizationRule) updatedQueueDescription.getAuthorizationRules().get(0);
        }
        return null;
    }

    /** The entity's rules with the given rule first, in place of a rule of the same key name. */
    private static List<AuthorizationRule> withRule(List<AuthorizationRule> rules, AuthorizationRule rule) {
        // Starting the list with the new rule is what lets createSasRule find it at index 0.
        // Existing rules keyed Listen and SendOnly plus a new rule keyed sendonly give [new rule,
        // Listen], because key names are compared ignoring case.
        List<AuthorizationRule> result = new ArrayList<>(Arrays.asList(rule));
        // A null existing list yields a list holding just the new rule.
        if(rules != null)
            rules.stream().filter(other -> !other.getKeyName().equalsIgnoreCase(rule.getKeyName())).forEach(result::add);
        return result;
    }

    /**
     * Entry point for named calls. The method name selects a helper from the static table, and the
     * helper receives the raw argument map. Names absent from the table throw
     * UnsupportedBaseTypeException before any Service Bus work starts.
     */
    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {
        NamedMethodInvoker<ServiceBusClientImpl> invoker = __InvokeNamedMethodInvocationMap.get(methodName);
        if (invoker == null) {
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        }
        return invoker.invoke(this, args);
    }

    /**
     * Like every helper below, this counts the entries in args, treating a null map as zero, and
     * accepts only the listed counts. ArgumentCollection is built from the expected names, and
     * each value is read back by name and converted with Cast. Here exactly three arguments are
     * needed; any other count throws UnsupportedBaseTypeException.
     */
    private static Object invokeGenerateSasToken(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 3:
                argColl = new ArgumentCollection(new String[]{"entityPath", "entityType", "sasRule"}, args);
                return obj.generateSasToken(Cast._String(argColl.get("entityPath")),
                        Cast._String(argColl.get("entityType")), Cast._Map(argColl.get("sasRule")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("generateSasToken", obj);
        }
    }

    /**
     * Two arguments select the queue overload and three select the topic-and-subscription
     * overload. Both targets are void, so null is returned to the caller.
     */
    private static Object invokeRegisterMessageHandler(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "messageHandler"}, args);
                obj.registerMessageHandler(Cast._String(argColl.get("queuePath")),
                        Cast._Map(argColl.get("messageHandler")));
                return null;
            case 3:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName", "messageHandler"}, args);
                obj.registerMessageHandler(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")), Cast._Map(argColl.get("messageHandler")));
                return null;
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("registerMessageHandler", obj);
        }
    }

    /**
     * Requires exactly three arguments, all converted to strings: topicPath, subscriptionName and
     * ruleName.
     */
    private static Object invokeRemoveSubscriptionRule(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 3:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName", "ruleName"}, args);
                return obj.removeSubscriptionRule(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")), Cast._String(argColl.get("ruleName")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("removeSubscriptionRule", obj);
        }
    }

    /**
     * Three arguments; rule is converted to a Map, which addSubscriptionRule reads for the rule
     * name, type and filter fields.
     */
    private static Object invokeAddSubscriptionRule(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 3:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName", "rule"}, args);
                return obj.addSubscriptionRule(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")), Cast._Map(argColl.get("rule")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("addSubscriptionRule", obj);
        }
    }

    /**
     * One argument means a formatted subscription path, and two mean a topic and subscription
     * name. The count alone decides which overload runs.
     */
    private static Object invokeGetSubscriptionRules(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"formattedSubscriptionPath"}, args);
                return obj.getSubscriptionRules(Cast._String(argColl.get("formattedSubscriptionPath")));
            case 2:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName"}, args);
                return obj.getSubscriptionRules(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getSubscriptionRules", obj);
        }
    }

    /**
     * Same count-based split as getSubscriptionRules: one formatted path or a topic and name pair.
     */
    private static Object invokeGetSubscriptionPrefetchCount(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"formattedSubscriptionPath"}, args);
                return obj.getSubscriptionPrefetchCount(Cast._String(argColl.get("formattedSubscriptionPath")));
            case 2:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName"}, args);
                return obj.getSubscriptionPrefetchCount(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getSubscriptionPrefetchCount", obj);
        }
    }

    /**
     * Only the path-based form is reachable by name. prefetchCount is converted with Cast._int
     * before the call.
     */
    private static Object invokeSetSubscriptionPrefetchCount(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"formattedSubscriptionPath", "prefetchCount"}, args);
                return obj.setSubscriptionPrefetchCount(Cast._String(argColl.get("formattedSubscriptionPath")),
                        Cast._int(argColl.get("prefetchCount"), false));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("setSubscriptionPrefetchCount", obj);
        }
    }

    /**
     * Two arguments take a formatted path plus the message map; three take topic, subscription
     * name and message map.
     */
    private static Object invokeCompleteSubscriptionMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"formattedSubscriptionPath", "message"}, args);
                return obj.completeSubscriptionMessage(Cast._String(argColl.get("formattedSubscriptionPath")),
                        Cast._Map(argColl.get("message")));
            case 3:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName", "message"}, args);
                return obj.completeSubscriptionMessage(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")), Cast._Map(argColl.get("message")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("completeSubscriptionMessage", obj);
        }
    }

    /**
     * Same two-or-three split as the complete helper, reaching the matching
     * deadLetterSubscriptionMessage overload.
     */
    private static Object invokeDeadLetterSubscriptionMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"formattedSubscriptionPath", "message"}, args);
                return obj.deadLetterSubscriptionMessage(Cast._String(argColl.get("formattedSubscriptionPath")),
                        Cast._Map(argColl.get("message")));
            case 3:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName", "message"}, args);
                return obj.deadLetterSubscriptionMessage(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")), Cast._Map(argColl.get("message")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("deadLetterSubscriptionMessage", obj);
        }
    }

    /**
     * Two arguments go to the path-based abandon and three to the topic-and-name abandon; other
     * counts are rejected.
     */
    private static Object invokeAbandonSubscriptionMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"formattedSubscriptionPath", "message"}, args);
                return obj.abandonSubscriptionMessage(Cast._String(argColl.get("formattedSubscriptionPath")),
                        Cast._Map(argColl.get("message")));
            case 3:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName", "message"}, args);
                return obj.abandonSubscriptionMessage(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")), Cast._Map(argColl.get("message")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("abandonSubscriptionMessage", obj);
        }
    }

    /**
     * Exactly two arguments, topicPath and subscriptionName, both converted to strings.
     */
    private static Object invokeUnsubscribe(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName"}, args);
                return obj.unsubscribe(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("unsubscribe", obj);
        }
    }

    /**
     * Two arguments pass subscription unconverted, so subscribe(String, Object) decides by runtime
     * type. Three convert it to a Map for the description overload. Four read subscriptionName as
     * a string for the name-only overload.
     */
    private static Object invokeSubscribe(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscription"}, args);
                return obj.subscribe(Cast._String(argColl.get("topicPath")), argColl.get("subscription"));
            case 3:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscription", "dummyParam"}, args);
                return obj.subscribe(Cast._String(argColl.get("topicPath")), Cast._Map(argColl.get("subscription")),
                        argColl.get("dummyParam"));
            case 4:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName", "dummyParam",
                        "dummyParam2"}, args);
                return obj.subscribe(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")), argColl.get("dummyParam"),
                        argColl.get("dummyParam2"));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("subscribe", obj);
        }
    }

    /**
     * One argument, topicPath, converted to a string.
     */
    private static Object invokeGetTopicRuntimeInfo(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"topicPath"}, args);
                return obj.getTopicRuntimeInfo(Cast._String(argColl.get("topicPath")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getTopicRuntimeInfo", obj);
        }
    }

    /**
     * One argument, topicPath; the topic's cached sender is dropped once the delete succeeds.
     */
    private static Object invokeDeleteTopic(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"topicPath"}, args);
                return obj.deleteTopic(Cast._String(argColl.get("topicPath")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("deleteTopic", obj);
        }
    }

    /**
     * Two arguments; topicDescription is converted to a Map and applied onto the fetched
     * description.
     */
    private static Object invokeUpdateTopic(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"topicPath", "topicDescription"}, args);
                return obj.updateTopic(Cast._String(argColl.get("topicPath")),
                        Cast._Map(argColl.get("topicDescription")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("updateTopic", obj);
        }
    }

    /**
     * One argument; returns the ServiceBusTopicImpl object itself rather than a struct.
     */
    private static Object invokeGetTopic(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"topicPath"}, args);
                return obj.getTopic(Cast._String(argColl.get("topicPath")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getTopic", obj);
        }
    }

    /**
     * One argument creates a topic with defaults, and two add a description map for the
     * map-filling overload.
     */
    private static Object invokeCreateTopic(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"topicPath"}, args);
                return obj.createTopic(Cast._String(argColl.get("topicPath")));
            case 2:
                argColl = new ArgumentCollection(new String[]{"topicPath", "topicDescription"}, args);
                return obj.createTopic(Cast._String(argColl.get("topicPath")),
                        Cast._Map(argColl.get("topicDescription")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("createTopic", obj);
        }
    }

    /**
     * One argument, queuePath, converted to a string; the result is the flattened runtime-info
     * struct.
     */
    private static Object invokeGetQueueRuntimeInfo(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"queuePath"}, args);
                return obj.getQueueRuntimeInfo(Cast._String(argColl.get("queuePath")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getQueueRuntimeInfo", obj);
        }
    }

    /**
     * Three arguments; entityType only names the monitor tag key, while entityPath must already be
     * a full entity path.
     */
    private static Object invokePeekMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 3:
                argColl = new ArgumentCollection(new String[]{"entityPath", "peekMessageOptions", "entityType"}, args);
                return obj.peekMessage(Cast._String(argColl.get("entityPath")),
                        Cast._Map(argColl.get("peekMessageOptions")), Cast._String(argColl.get("entityType")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("peekMessage", obj);
        }
    }

    /**
     * Three arguments; topic and subscription name are formatted into the entity path before
     * peeking.
     */
    private static Object invokePeekMessageFromSubscription(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 3:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName", "peekMessageOptions"},
                        args);
                return obj.peekMessageFromSubscription(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")), Cast._Map(argColl.get("peekMessageOptions")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("peekMessageFromSubscription", obj);
        }
    }

    /**
     * Two arguments, queuePath and the peekMessageOptions map.
     */
    private static Object invokePeekMessageFromQueue(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "peekMessageOptions"}, args);
                return obj.peekMessageFromQueue(Cast._String(argColl.get("queuePath")),
                        Cast._Map(argColl.get("peekMessageOptions")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("peekMessageFromQueue", obj);
        }
    }

    /**
     * One argument; the result is a plain string, since the path is formatted locally.
     */
    private static Object invokeGetDeadletterQueuePath(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"entityName"}, args);
                return obj.getDeadletterQueuePath(Cast._String(argColl.get("entityName")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getDeadletterQueuePath", obj);
        }
    }

    /**
     * Exactly two arguments; the emptiness checks happen in getSubscriptionRuntimeInfo, not here.
     */
    private static Object invokeGetSubscriptionRuntimeInfo(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName"}, args);
                return obj.getSubscriptionRuntimeInfo(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getSubscriptionRuntimeInfo", obj);
        }
    }

    /**
     * Two arguments; returns the ServiceBusSubscriptionImpl object itself.
     */
    private static Object invokeGetSubscription(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName"}, args);
                return obj.getSubscription(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getSubscription", obj);
        }
    }

    /**
     * One argument, topicPath; the result struct holds subscriptionsList.
     */
    private static Object invokeListSubscriptions(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"topicPath"}, args);
                return obj.listSubscriptions(Cast._String(argColl.get("topicPath")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("listSubscriptions", obj);
        }
    }

    /**
     * Accepts no arguments at all; any argument makes the call fail with
     * UnsupportedBaseTypeException.
     */
    private static Object invokeListTopics(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.listTopics();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("listTopics", obj);
        }
    }

    /**
     * Like listTopics, callable only with an empty or null argument map.
     */
    private static Object invokeListQueues(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 0:
                return obj.listQueues();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("listQueues", obj);
        }
    }

    /**
     * One argument, queuePath; reading the count may create the peek-lock receiver as a side
     * effect.
     */
    private static Object invokeGetPrefetchCount(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"queuePath"}, args);
                return obj.getPrefetchCount(Cast._String(argColl.get("queuePath")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getPrefetchCount", obj);
        }
    }

    /**
     * Two arguments; prefetchCount goes through Cast._int before both receivers for the queue are
     * updated.
     */
    private static Object invokeSetPrefetchCount(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "prefetchCount"}, args);
                return obj.setPrefetchCount(Cast._String(argColl.get("queuePath")),
                        Cast._int(argColl.get("prefetchCount"), false));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("setPrefetchCount", obj);
        }
    }

    /**
     * Two arguments; lockToken stays a string here and is parsed as a UUID inside renewLockToken.
     */
    private static Object invokeRenewLockToken(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "lockToken"}, args);
                return obj.renewLockToken(Cast._String(argColl.get("queuePath")),
                        Cast._String(argColl.get("lockToken")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("renewLockToken", obj);
        }
    }

    /**
     * Two arguments; the options map carries either sequenceNumber or sequenceNumberList.
     */
    private static Object invokeReceiveDeferredMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "receiveDeferredMessageOptions"}, args);
                return obj.receiveDeferredMessage(Cast._String(argColl.get("queuePath")),
                        Cast._Map(argColl.get("receiveDeferredMessageOptions")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("receiveDeferredMessage", obj);
        }
    }

    /**
     * Two arguments; receiveMessageOptions decides the receive mode, batch size and wait time.
     */
    private static Object invokeReceiveMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "receiveMessageOptions"}, args);
                return obj.receiveMessage(Cast._String(argColl.get("queuePath")),
                        Cast._Map(argColl.get("receiveMessageOptions")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("receiveMessage", obj);
        }
    }

    /**
     * Two arguments; the message map must carry the lock token of the message to complete.
     */
    private static Object invokeCompleteMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "message"}, args);
                return obj.completeMessage(Cast._String(argColl.get("queuePath")), Cast._Map(argColl.get("message")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("completeMessage", obj);
        }
    }

    /**
     * Two arguments; the message map supplies the lock token plus the dead-letter reason and
     * description.
     */
    private static Object invokeDeadLetterMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "message"}, args);
                return obj.deadLetterMessage(Cast._String(argColl.get("queuePath")), Cast._Map(argColl.get("message")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("deadLetterMessage", obj);
        }
    }

    /**
     * Two arguments; the message map supplies the lock token and any properties to modify.
     */
    private static Object invokeDeferMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "message"}, args);
                return obj.deferMessage(Cast._String(argColl.get("queuePath")), Cast._Map(argColl.get("message")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("deferMessage", obj);
        }
    }

    /**
     * Two arguments, routed to the queue abandon that settles through the peek-lock receiver.
     */
    private static Object invokeAbandonMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "message"}, args);
                return obj.abandonMessage(Cast._String(argColl.get("queuePath")), Cast._Map(argColl.get("message")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("abandonMessage", obj);
        }
    }

    /**
     * Three arguments; sequenceNumber is converted with Cast._long to match the long the schedule
     * call returned.
     */
    private static Object invokeCancelScheduledMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 3:
                argColl = new ArgumentCollection(new String[]{"entityPath", "sequenceNumber", "entityType"}, args);
                return obj.cancelScheduledMessage(Cast._String(argColl.get("entityPath")),
                        Cast._long(argColl.get("sequenceNumber"), false), Cast._String(argColl.get("entityType")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("cancelScheduledMessage", obj);
        }
    }

    /**
     * Two arguments; the topic tag key is fixed by cancelScheduledTopicMessage.
     */
    private static Object invokeCancelScheduledTopicMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"topicPath", "sequenceNumber"}, args);
                return obj.cancelScheduledTopicMessage(Cast._String(argColl.get("topicPath")),
                        Cast._long(argColl.get("sequenceNumber"), false));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("cancelScheduledTopicMessage", obj);
        }
    }

    /**
     * Two arguments; sequenceNumber is converted to a long as in the other cancel helpers.
     */
    private static Object invokeCancelScheduledQueueMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "sequenceNumber"}, args);
                return obj.cancelScheduledQueueMessage(Cast._String(argColl.get("queuePath")),
                        Cast._long(argColl.get("sequenceNumber"), false));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("cancelScheduledQueueMessage", obj);
        }
    }

    /**
     * Three arguments, with entityType passed through to name the monitor tag key.
     */
    private static Object invokeScheduleMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 3:
                argColl = new ArgumentCollection(new String[]{"entityPath", "message", "entityType"}, args);
                return obj.scheduleMessage(Cast._String(argColl.get("entityPath")), Cast._Map(argColl.get("message")),
                        Cast._String(argColl.get("entityType")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("scheduleMessage", obj);
        }
    }

    /**
     * Two arguments; scheduleMessageToTopic supplies the topic tag key itself.
     */
    private static Object invokeScheduleMessageToTopic(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"topicPath", "message"}, args);
                return obj.scheduleMessageToTopic(Cast._String(argColl.get("topicPath")),
                        Cast._Map(argColl.get("message")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("scheduleMessageToTopic", obj);
        }
    }

    /**
     * Two arguments; scheduleMessageToQueue supplies the queue tag key itself.
     */
    private static Object invokeScheduleMessageToQueue(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "message"}, args);
                return obj.scheduleMessageToQueue(Cast._String(argColl.get("queuePath")),
                        Cast._Map(argColl.get("message")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("scheduleMessageToQueue", obj);
        }
    }

    /**
     * Three arguments; messages is converted with Cast._List, and each element is expected to be a
     * map.
     */
    private static Object invokeSendMessageBatch(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 3:
                argColl = new ArgumentCollection(new String[]{"entityPath", "messages", "entityType"}, args);
                return obj.sendMessageBatch(Cast._String(argColl.get("entityPath")),
                        Cast._List(argColl.get("messages")), Cast._String(argColl.get("entityType")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("sendMessageBatch", obj);
        }
    }

    /**
     * Two arguments; the list of message maps is sent to the topic in one batch.
     */
    private static Object invokeSendMessageBatchToTopic(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"topicPath", "messages"}, args);
                return obj.sendMessageBatchToTopic(Cast._String(argColl.get("topicPath")),
                        Cast._List(argColl.get("messages")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("sendMessageBatchToTopic", obj);
        }
    }

    /**
     * Two arguments; the list of message maps is sent to the queue in one batch.
     */
    private static Object invokeSendMessageBatchToQueue(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "messages"}, args);
                return obj.sendMessageBatchToQueue(Cast._String(argColl.get("queuePath")),
                        Cast._List(argColl.get("messages")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("sendMessageBatchToQueue", obj);
        }
    }

    /**
     * Three arguments: path, message map and the entityType tag key.
     */
    private static Object invokeSendMessage(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 3:
                argColl = new ArgumentCollection(new String[]{"entityPath", "message", "entityType"}, args);
                return obj.sendMessage(Cast._String(argColl.get("entityPath")), Cast._Map(argColl.get("message")),
                        Cast._String(argColl.get("entityType")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("sendMessage", obj);
        }
    }

    /**
     * Two arguments, topicPath and the message map.
     */
    private static Object invokeSendMessageToTopic(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"topicPath", "message"}, args);
                return obj.sendMessageToTopic(Cast._String(argColl.get("topicPath")), Cast._Map(argColl.get("message")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("sendMessageToTopic", obj);
        }
    }

    /**
     * Two arguments, queuePath and the message map.
     */
    private static Object invokeSendMessageToQueue(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "message"}, args);
                return obj.sendMessageToQueue(Cast._String(argColl.get("queuePath")), Cast._Map(argColl.get("message")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("sendMessageToQueue", obj);
        }
    }

    /**
     * One argument; deleting also drops the queue's cached sender and receivers.
     */
    private static Object invokeDeleteQueue(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"queuePath"}, args);
                return obj.deleteQueue(Cast._String(argColl.get("queuePath")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("deleteQueue", obj);
        }
    }

    /**
     * Three arguments; the description map is modified in place, because updateSubscription writes
     * subscriptionName into it.
     */
    private static Object invokeUpdateSubscription(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 3:
                argColl = new ArgumentCollection(new String[]{"topicPath", "subscriptionName",
                        "subscriptionDescription"}, args);
                return obj.updateSubscription(Cast._String(argColl.get("topicPath")),
                        Cast._String(argColl.get("subscriptionName")),
                        Cast._Map(argColl.get("subscriptionDescription")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("updateSubscription", obj);
        }
    }

    /**
     * Two arguments; queueDescription is converted to a Map and applied to the fetched
     * description.
     */
    private static Object invokeUpdateQueue(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "queueDescription"}, args);
                return obj.updateQueue(Cast._String(argColl.get("queuePath")),
                        Cast._Map(argColl.get("queueDescription")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("updateQueue", obj);
        }
    }

    /**
     * One argument; returns the ServiceBusQueueImpl object.
     */
    private static Object invokeGetQueue(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"queuePath"}, args);
                return obj.getQueue(Cast._String(argColl.get("queuePath")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getQueue", obj);
        }
    }

    /**
     * One argument creates a queue with defaults, and two add a description map; other counts are
     * rejected.
     */
    private static Object invokeCreateQueue(ServiceBusClientImpl obj, Map args) throws Throwable {
        ArgumentCollection argColl = null;
        int count = args != null ? args.size() : 0;
        switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[]{"queuePath"}, args);
                return obj.createQueue(Cast._String(argColl.get("queuePath")));
            case 2:
                argColl = new ArgumentCollection(new String[]{"queuePath", "queueDescription"}, args);
                return obj.createQueue(Cast._String(argColl.get("queuePath")),
                        Cast._Map(argColl.get("queueDescription")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("createQueue", obj);
        }
    }

}
