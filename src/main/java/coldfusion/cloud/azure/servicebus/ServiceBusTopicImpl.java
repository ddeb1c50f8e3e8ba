/*
 * Wraps one Service Bus topic, identified by the path read from its TopicDescription at
 * construction, and forwards each operation to a shared ServiceBusClient with that path as the
 * first argument. The static block then exposes the same methods to named invocation. It maps each
 * method name to a lambda that picks an overload by argument count, binds the arguments by
 * parameter name, casts them and calls the Java method. invoke() is the single entry point into
 * that map. The client can be swapped through the setter, but the path and description stay fixed
 * for the object's lifetime.
 */
package coldfusion.cloud.azure.servicebus;

import coldfusion.cloud.util.CloudDeserializationUtil;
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

import com.microsoft.azure.servicebus.management.TopicDescription;

import java.util.List;
import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * Keeps no state of its own beyond the description, client and path; every service operation is
 * answered by the client.
 */
@GenerateCFInvoke
@GenerateCFNamedInvoke
public class ServiceBusTopicImpl implements ServiceBusTopic, NamedInvokable {
    /**
     * Held as passed in; getDescription converts this stored object each time rather than fetching
     * fresh data from the service.
     */
    private TopicDescription topicDescription;
    /**
     * Whichever client is current when a method runs handles the call, so replacing it through
     * setServiceBusClient redirects all later operations.
     */
    private ServiceBusClient serviceBusClient;

    /**
     * Captured once in the constructor and never reassigned, so swapping the client keeps the same
     * topic path.
     */
    private String path;

    /**
     * The description must be non-null because its path is read immediately; the concrete client
     * type is accepted but stored as the interface.
     */
    public ServiceBusTopicImpl(ServiceBusClientImpl client, TopicDescription description) {
        this.topicDescription = description;
        this.serviceBusClient = client;
        this.path = description.getPath();
    }

    /**
     * The literal "topic" tells the shared client which kind of entity the path names; the
     * schedule, batch, cancel and SAS methods pass the same literal.
     */
    public Struct sendMessage(Map message) throws ServiceBusAPIException {
        return serviceBusClient.sendMessage(path, message, "topic");
    }

    public Struct scheduleMessage(Map message) throws ServiceBusAPIException {
        return serviceBusClient.scheduleMessage(path, message, "topic");
    }

    public Struct sendMessageBatch(List<Map> messages) throws ServiceBusAPIException {
        return serviceBusClient.sendMessageBatch(path, messages, "topic");
    }

    public Struct cancelScheduledMessage(long sequenceNumber) throws ServiceBusAPIException {
        return serviceBusClient.cancelScheduledMessage(path, sequenceNumber, "topic");
    }

    /**
     * Runtime info uses a topic-specific client method, so no entity-kind literal is needed here.
     */
    public Struct getRuntimeInfo() throws ServiceBusAPIException {
        return serviceBusClient.getTopicRuntimeInfo(path);
    }

    public ServiceBusClient getServiceBusClient() {
        return serviceBusClient;
    }

    public void setServiceBusClient(ServiceBusClient serviceBusClient) {
        this.serviceBusClient = serviceBusClient;
    }

    public String getPath() {
        return this.path;
    }

    public Struct unsubscribe(String subscriptionName) throws ServiceBusAPIException {
        return serviceBusClient.unsubscribe(path, subscriptionName);
    }

    public Struct listSubscriptions() throws ServiceBusAPIException {
        return serviceBusClient.listSubscriptions(path);
    }

    /**
     * Chooses the overload by runtime type. A String calls the name overload padded with two
     * nulls, and a Map calls the metadata overload padded with one. Anything else, including null
     * since instanceof is false for null, raises IllegalArgumentException with a message looked up
     * through RB.
     */
    public ServiceBusSubscription subscribe(Object subscription) throws ServiceBusAPIException {
        if (subscription instanceof String)
            return subscribe(Cast._String(subscription), null, null);
        else if (subscription instanceof Map)
            return subscribe(Cast._Map(subscription), null);
        else
            throw new IllegalArgumentException(RB.getString(ServiceBusTopicImpl.class, "SubscribeTopicIllegalArgError"));
    }

    public ServiceBusSubscription getSubscription(String subscriptionName) {
        return serviceBusClient.getSubscription(path, subscriptionName);
    }

    /**
     * Turns the stored bean into a Struct via the shared CloudDeserializationUtil instance.
     */
    public Struct getDescription() {
        return CloudDeserializationUtil.INSTANCE.beanToStruct(topicDescription);
    }

    public String generateSasToken(Map sasRule) throws ServiceBusAPIException {
        return serviceBusClient.generateSasToken(path, "topic", sasRule);
    }

    // The dummy parameters keep the subscribe overloads apart by argument count for named invocation.
    public ServiceBusSubscription subscribe(String subscriptionName, Object dummyParam, Object dummyParam2) throws ServiceBusAPIException {
        return serviceBusClient.subscribe(path, subscriptionName);
    }

    /**
     * Unlike the name-based overload, this one declares no ServiceBusAPIException.
     */
    public ServiceBusSubscription subscribe(Map metadata, Object dummyParam) {
        return serviceBusClient.subscribe(path, metadata);
    }

    /**
     * Built once in the static initializer and shared by every instance; each entry receives the
     * target object and the raw argument map.
     */
    private static InvokeNamedMethodInvocationMap<ServiceBusTopicImpl> __InvokeNamedMethodInvocationMap;

    static {
        __InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap<>();
        __InvokeNamedMethodInvocationMap.put("sendMessage", (obj, args) -> {
            ArgumentCollection argColl = null;
            // A null argument map is counted as zero arguments, so zero-argument methods still
            // resolve when no map is supplied.
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 1:
                // The parameter name given to ArgumentCollection is the key later used to fetch
                // the value, so it must match the name used in get().
                argColl = new ArgumentCollection(new String[] { "message" }, args);
                return obj.sendMessage(Cast._Map(argColl.get("message")));
            default:
                // A wrong argument count raises the same exception as an unknown method name in
                // invoke().
                throw new CfJspPage.UnsupportedBaseTypeException("sendMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("scheduleMessage", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[] { "message" }, args);
                return obj.scheduleMessage(Cast._Map(argColl.get("message")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("scheduleMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("sendMessageBatch", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[] { "messages" }, args);
                // The list is passed to sendMessageBatch after Cast._List; its elements are not
                // cast individually here.
                return obj.sendMessageBatch(Cast._List(argColl.get("messages")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("sendMessageBatch", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("cancelScheduledMessage", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 1:
                // Only sequenceNumber is bound; Cast._long converts it to the primitive long that
                // cancelScheduledMessage expects.
                argColl = new ArgumentCollection(new String[] { "sequenceNumber" }, args);
                return obj
                        .cancelScheduledMessage(Cast._long(argColl.get("sequenceNumber"), false));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("cancelScheduledMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getRuntimeInfo", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 0:
                return obj.getRuntimeInfo();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getRuntimeInfo", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getServiceBusClient", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 0:
                return obj.getServiceBusClient();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getServiceBusClient", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("setServiceBusClient", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[] { "serviceBusClient" }, args);
                // Cast._castForInvokeGen converts the argument to the interface type before the
                // setter replaces the client all later calls use.
                obj.setServiceBusClient((ServiceBusClient) Cast._castForInvokeGen(argColl.get("serviceBusClient"),
                        ServiceBusClient.class));
                // The setter is void, so the invoker returns null as the call's value.
                return null;
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("setServiceBusClient", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getPath", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 0:
                return obj.getPath();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getPath", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("unsubscribe", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[] { "subscriptionName" }, args);
                return obj.unsubscribe(Cast._String(argColl.get("subscriptionName")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("unsubscribe", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("listSubscriptions", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 0:
                return obj.listSubscriptions();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("listSubscriptions", obj);
            }
        });
        // Argument count picks the overload. For example, one argument named subscription goes to
        // subscribe(Object), which then dispatches on String or Map. Two arguments go to the
        // metadata overload and three go to the name overload. Zero or four or more fall to the
        // default and throw.
        __InvokeNamedMethodInvocationMap.put("subscribe", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[] { "subscription" }, args);
                return obj.subscribe(argColl.get("subscription"));
            case 2:
                // The parameter names here must match the Java overload with the same count,
                // because values are fetched by these names.
                argColl = new ArgumentCollection(new String[] { "metadata", "dummyParam" }, args);
                return obj.subscribe(Cast._Map(argColl.get("metadata")),
                        argColl.get("dummyParam"));
            case 3:
                argColl = new ArgumentCollection(new String[] { "subscriptionName", "dummyParam", "dummyParam2" },
                        args);
                return obj.subscribe(Cast._String(argColl.get("subscriptionName")),
                        argColl.get("dummyParam"), argColl.get("dummyParam2"));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("subscribe", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getSubscription", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[] { "subscriptionName" }, args);
                // Returns the client's subscription object for this topic path; no type dispatch
                // is involved, unlike subscribe.
                return obj.getSubscription(Cast._String(argColl.get("subscriptionName")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getSubscription", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getDescription", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 0:
                return obj.getDescription();
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("getDescription", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("generateSasToken", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = (args != null) ? args.size() : 0;
            switch (count) {
            case 1:
                argColl = new ArgumentCollection(new String[] { "sasRule" }, args);
                // The SAS rule map is cast and handed to the client together with this topic's
                // path and the "topic" kind.
                return obj.generateSasToken(Cast._Map(argColl.get("sasRule")));
            default:
                throw new CfJspPage.UnsupportedBaseTypeException("generateSasToken", obj);
            }
        });
    }

    /**
     * Looks up the invoker by method name and runs it against this instance. A name missing from
     * the map throws UnsupportedBaseTypeException, and any exception from the invoked method
     * propagates unchanged.
     */
    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {
        NamedMethodInvoker<ServiceBusTopicImpl> invoker = __InvokeNamedMethodInvocationMap.get(methodName);
        if (invoker == null) {
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        }
        // The returned value is whatever the lambda produced: a Struct, a String, a subscription
        // or client object, or null for the setter.
        return invoker.invoke(this, args);
    }

}
