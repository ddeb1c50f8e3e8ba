/*
 * Wraps one Service Bus topic subscription so scripts can call it by method name, sending every
 * operation to a shared ServiceBusClient. The constructor derives a single formatted subscription
 * path from the topic path and subscription name. Message settlement, prefetch, rules listing,
 * peek and dead-letter lookups use that path. Handler registration, rule add/remove and runtime
 * info pass the topic and name separately. A static table maps each script-visible method name to
 * a lambda that checks the argument count, casts the arguments and calls the typed method; invoke
 * is the single entry point into that table.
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

import com.microsoft.azure.servicebus.management.EntityNameHelper;
import com.microsoft.azure.servicebus.management.SubscriptionDescription;

import java.util.Map;

import javax.servlet.jsp.PageContext;

@GenerateCFNamedInvoke
@GenerateCFInvoke
public class ServiceBusSubscriptionImpl implements ServiceBusSubscription, NamedInvokable {

    /**
     * Every operation except the name getters and getDescription is sent through this client, so
     * the instance holds no connection of its own.
     */
    ServiceBusClient serviceBusClient;
    String subscriptionName;
    String topicPath;
    /**
     * Built once at construction and never rebuilt, so the topic path and subscription name must
     * not be changed later without recomputing it.
     */
    String formattedSubscriptionPath;
    /**
     * Set only by the four-argument constructor; with the three-argument one it stays null and
     * getDescription passes that null to beanToStruct.
     */
    SubscriptionDescription description;

    public ServiceBusSubscriptionImpl(ServiceBusClient serviceBusClient, String subscriptionName, String topicPath) {
        this.serviceBusClient = serviceBusClient;
        this.subscriptionName = subscriptionName;
        this.topicPath = topicPath;
        this.formattedSubscriptionPath = EntityNameHelper.formatSubscriptionPath(topicPath, subscriptionName);
    }

    /**
     * Unlike the other constructor, this one requires the concrete ServiceBusClientImpl and also
     * keeps a description snapshot.
     */
    public ServiceBusSubscriptionImpl(ServiceBusClientImpl serviceBusClient, String subscriptionName, String topicPath, SubscriptionDescription description) {
        this.serviceBusClient = serviceBusClient;
        this.subscriptionName = subscriptionName;
        this.topicPath = topicPath;
        this.formattedSubscriptionPath = EntityNameHelper.formatSubscriptionPath(topicPath, subscriptionName);
        this.description = description;
    }


    /**
     * Like deadLetterMessage and completeMessage, passes the formatted subscription path so the
     * client settles the message against this subscription and not the topic; the message map is
     * forwarded unchanged.
     */
    @Override
    public Struct abandonMessage(Map message) throws ServiceBusAPIException {
        return serviceBusClient.abandonSubscriptionMessage(formattedSubscriptionPath, message);
    }

    @Override
    public Struct deadLetterMessage(Map message) throws ServiceBusAPIException {
        return serviceBusClient.deadLetterSubscriptionMessage(formattedSubscriptionPath, message);
    }

    @Override
    public Struct completeMessage(Map message) throws ServiceBusAPIException {
        return serviceBusClient.completeSubscriptionMessage(formattedSubscriptionPath, message);
    }

    @Override
    public Struct setPrefetchCount(int prefetchCount) throws ServiceBusAPIException {
        return serviceBusClient.setSubscriptionPrefetchCount(formattedSubscriptionPath, prefetchCount);
    }

    @Override
    public Struct getPrefetchCount() throws ServiceBusAPIException {
        return serviceBusClient.getSubscriptionPrefetchCount(formattedSubscriptionPath);
    }

    @Override
    public Struct getRules() throws ServiceBusAPIException {
        return serviceBusClient.getSubscriptionRules(formattedSubscriptionPath);
    }

    /**
     * Uses topicPath and subscriptionName as separate values rather than the formatted path, as
     * addRule, removeRule and getRuntimeInfo also do.
     */
    @Override
    public void registerMessageHandler(Map messageHandler) throws ServiceBusAPIException {
        serviceBusClient.registerMessageHandler(topicPath, subscriptionName, messageHandler);
    }

    @Override
    public Struct addRule(Map rule) throws ServiceBusAPIException {
        return serviceBusClient.addSubscriptionRule(topicPath, subscriptionName, rule);
    }

    @Override
    public Struct removeRule(String ruleName) throws ServiceBusAPIException {
        return serviceBusClient.removeSubscriptionRule(topicPath, subscriptionName, ruleName);
    }

    /**
     * Returns the topic path exactly as given to the constructor; no separate name is extracted
     * from it.
     */
    @Override
    public String getTopicName() throws ServiceBusAPIException {
        return topicPath;
    }

    @Override
    public String getSubscriptionName() throws ServiceBusAPIException {
        return subscriptionName;
    }

    /**
     * Converts the description captured at construction, so it does not reflect later changes on
     * the service side.
     */
    @Override
    public Struct getDescription() {
        return CloudDeserializationUtil.INSTANCE.beanToStruct(description);
    }

    @Override
    public String getDeadletterQueuePath() {
        return serviceBusClient.getDeadletterQueuePath(formattedSubscriptionPath);
    }

    @Override
    public Struct peekMessage(Map peekMessageOptions) throws ServiceBusAPIException {
        // The literal "subscription" tells the client's shared peek method which kind of entity
        // the path names.
        return serviceBusClient.peekMessage(formattedSubscriptionPath, peekMessageOptions, "subscription");
    }

    @Override
    public Struct getRuntimeInfo() throws ServiceBusAPIException {
        return serviceBusClient.getSubscriptionRuntimeInfo(topicPath, subscriptionName);
    }

    // invocation map
    private static InvokeNamedMethodInvocationMap<ServiceBusSubscriptionImpl> __InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap<ServiceBusSubscriptionImpl>();


    static {
        // Each entry is keyed by the exact script-visible method name. The lambda counts the
        // arguments, with a null map counting as 0, and accepts only the count the Java method
        // takes. Any other count falls to default and throws UnsupportedBaseTypeException.
        // Example: abandonMessage with one argument gives count 1, so the argument is looked up
        // under the name "message", cast to a Map and passed on; two arguments give count 2 and
        // throw.
        __InvokeNamedMethodInvocationMap.put("abandonMessage", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 1:
                    // The name array gives each parameter its name, and the value is then read
                    // back through argColl.get under that same name.
                    argColl = new ArgumentCollection(new String[]{"message"}, args);
                                return obj.abandonMessage(Cast._Map(argColl.get("message")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("abandonMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("deadLetterMessage", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"message"}, args);
                                return obj.deadLetterMessage(Cast._Map(argColl.get("message")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("deadLetterMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("completeMessage", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"message"}, args);
                                return obj.completeMessage(Cast._Map(argColl.get("message")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("completeMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("setPrefetchCount", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"prefetchCount"}, args);
                                // The prefetch count arrives as an untyped script value and is
                                // converted with Cast._int before the int-typed method is called.
                                return obj.setPrefetchCount(Cast._int(argColl.get("prefetchCount"), false));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("setPrefetchCount", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getPrefetchCount", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                // Zero-argument methods accept only an empty or null argument map; passing even
                // one argument, for example getPrefetchCount with count 1, reaches default and
                // throws.
                case 0:
                    return obj.getPrefetchCount();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getPrefetchCount", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getRules", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 0:
                    return obj.getRules();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getRules", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("registerMessageHandler", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"messageHandler"}, args);
                                // registerMessageHandler returns void, so the lambda returns null
                                // to give invoke a value.
                                obj.registerMessageHandler(Cast._Map(argColl.get("messageHandler")));
                                return null;
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("registerMessageHandler", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("addRule", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"rule"}, args);
                                return obj.addRule(Cast._Map(argColl.get("rule")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("addRule", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("removeRule", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"ruleName"}, args);
                                // The rule name is converted with Cast._String because removeRule
                                // takes a String rather than a Map.
                                return obj.removeRule(Cast._String(argColl.get("ruleName")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("removeRule", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getTopicName", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 0:
                    return obj.getTopicName();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getTopicName", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getSubscriptionName", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 0:
                    return obj.getSubscriptionName();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getSubscriptionName", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getDescription", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 0:
                    return obj.getDescription();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getDescription", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getDeadletterQueuePath", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 0:
                    return obj.getDeadletterQueuePath();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getDeadletterQueuePath", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("peekMessage", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 1:
                    argColl = new ArgumentCollection(new String[]{"peekMessageOptions"}, args);
                                // The options map is forwarded unchanged; the subscription path
                                // and entity kind are added inside peekMessage.
                                return obj.peekMessage(Cast._Map(argColl.get("peekMessageOptions")));
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("peekMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getRuntimeInfo", (obj, args) -> {
            ArgumentCollection argColl = null;

            final int count = (args != null ? args.size() : 0);

            switch (count) {
                case 0:
                    return obj.getRuntimeInfo();
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("getRuntimeInfo", obj);
            }
        });
    }

    /**
     * Looks up methodName in the static table and runs the matching lambda on this instance. An
     * unknown name and a wrong argument count both end in UnsupportedBaseTypeException, so callers
     * cannot tell the two cases apart from the exception type. The table is filled once in the
     * static initializer before any instance exists.
     */
    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {
        NamedMethodInvoker<ServiceBusSubscriptionImpl> invoker = __InvokeNamedMethodInvocationMap.get(methodName);

        if ( invoker == null ) {
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        }

        return invoker.invoke(this, args);
    }


}
