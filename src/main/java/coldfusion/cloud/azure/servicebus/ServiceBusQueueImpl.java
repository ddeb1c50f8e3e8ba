/*
 * Exposes one Service Bus queue to script code by holding its QueueDescription and a
 * ServiceBusClient, and forwarding almost every operation to the client with the queue path read
 * at construction. Calls that take an entity kind also get the literal "queue". A static table
 * maps each method name to a lambda, so callers can reach these methods by name through invoke.
 * Each lambda checks the argument count, looks up the argument under its parameter name, casts it
 * to the Java type, and calls the matching method. getPath and getDescription are the only
 * operations answered from the stored description rather than by the client.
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

import com.microsoft.azure.servicebus.management.QueueDescription;

import java.util.List;
import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * The annotations sit beside NamedInvokable; name-based calls from script code go through invoke
 * and the static invocation table further down.
 */
@GenerateCFInvoke
@GenerateCFNamedInvoke
public class ServiceBusQueueImpl implements ServiceBusQueue, NamedInvokable{
	
    /**
     * Taken from the description once in the constructor, this path is the key passed to every
     * client call.
     */
    String path;
    /**
     * Does all remote work; every operation except getPath and getDescription goes through it.
     */
    ServiceBusClient serviceBusClient;
    /**
     * Kept as received at construction; update does not replace it, so getDescription on this
     * instance keeps showing the values it was built with.
     */
    QueueDescription queueDescription;
    
    /**
     * The description must be non-null, because its path is read here straight away.
     */
    public ServiceBusQueueImpl(ServiceBusClient client, QueueDescription description){
        this.queueDescription = description;
        this.serviceBusClient = client;
        this.path = description.getPath();
    }
    
    @Override
    public Struct sendMessage(Map message) {
        // The "queue" literal tells the client what kind of entity the path names;
        // scheduleMessage, sendMessageBatch, cancelScheduledMessage, peekMessage and
        // generateSasToken pass the same literal.
        return this.serviceBusClient.sendMessage(path, message, "queue");
    }

    /**
     * Reads the path from the stored description each time instead of returning the cached field.
     */
    public String getPath() {
        return this.queueDescription.getPath();
    }

    @Override
    public Struct receiveMessage(Map receiveMessageOptions) {
        // Unlike sendMessage, the receive call passes no entity kind, only the path and the
        // options map.
        return this.serviceBusClient.receiveMessage(path, receiveMessageOptions);
    }

    @Override
    public ServiceBusQueue update(Map description) throws ServiceBusAPIException {
        // Returns whatever queue object updateQueue produces; callers should use that result,
        // since this instance keeps its old description.
        return this.serviceBusClient.updateQueue(path, description);
    }

	/**
	 * The settlement calls abandon, defer, dead-letter and complete all pass the caller's message
	 * map unchanged, together with this queue's path.
	 */
	@Override
	public Struct abandonMessage(Map message) throws ServiceBusAPIException {
		return this.serviceBusClient.abandonMessage(path, message);
	}
	
	@Override
	public Struct deferMessage(Map message) throws ServiceBusAPIException {
		return this.serviceBusClient.deferMessage(path, message);
	}
	
	@Override
	public Struct deadLetterMessage(Map message) throws ServiceBusAPIException {
		return this.serviceBusClient.deadLetterMessage(path, message);
	}
	
	@Override
	public Struct completeMessage(Map message) throws ServiceBusAPIException {
		return this.serviceBusClient.completeMessage(path, message);
	}
	
	@Override
	public Struct setPrefetchCount(int prefetchCount) throws ServiceBusAPIException {
		// The prefetch count is set through the client under this path; getPrefetchCount reads it
		// back the same way.
		return this.serviceBusClient.setPrefetchCount(path, prefetchCount);
	}
	
	@Override
	public Struct getPrefetchCount() throws ServiceBusAPIException {
		return this.serviceBusClient.getPrefetchCount(path);
	}

	@Override
	public Struct scheduleMessage(Map message) throws ServiceBusAPIException {
		return this.serviceBusClient.scheduleMessage(path, message, "queue");
	}

	@Override
	public Struct sendMessageBatch(List<Map> messages) throws ServiceBusAPIException {
		return this.serviceBusClient.sendMessageBatch(path, messages, "queue");
	}

	@Override
	public Struct cancelScheduledMessage(long sequenceNumber) throws ServiceBusAPIException {
		// The sequence number is passed to the client as a long along with the path and the
		// "queue" kind.
		return this.serviceBusClient.cancelScheduledMessage(path, sequenceNumber, "queue");
	}

	@Override
	public Struct receiveDeferredMessage(Map receiveDeferredMessageOptions) throws ServiceBusAPIException {
		return this.serviceBusClient.receiveDeferredMessage(path, receiveDeferredMessageOptions);
	}

	@Override
	public Struct renewLockToken(String lockToken) throws ServiceBusAPIException {
		// The lock token string is forwarded unchanged, keyed by this queue's path.
		return this.serviceBusClient.renewLockToken(path, lockToken);
	}

	@Override
	public Struct peekMessage(Map peekMessageOptions) throws ServiceBusAPIException {
		return this.serviceBusClient.peekMessage(path, peekMessageOptions, "queue");
	}

	@Override
	public Struct getRuntimeInfo() throws ServiceBusAPIException {
		// Runtime details come from the client's queue-specific call, which takes no entity kind.
		return this.serviceBusClient.getQueueRuntimeInfo(path);
	}

	@Override
	public Struct getDescription() throws ServiceBusAPIException {
		// Makes no client call: CloudDeserializationUtil turns the stored description bean into a
		// Struct, so the result reflects the description this object was built with.
		return CloudDeserializationUtil.INSTANCE.beanToStruct(queueDescription);
	}

	@Override
	public String generateSasToken(Map sasRule) throws ServiceBusAPIException {
		// Argument order differs from the send calls: the "queue" kind comes before the rule map,
		// not after it.
		return this.serviceBusClient.generateSasToken(path, "queue", sasRule);
	}

	@Override
	public String getDeadletterQueuePath() {
		// The client derives the dead-letter path from this queue's path; no exception is declared
		// here.
		return this.serviceBusClient.getDeadletterQueuePath(path);
	}

	@Override
	public void registerMessageHandler(Map messageHandler) throws ServiceBusAPIException {
		this.serviceBusClient.registerMessageHandler(path, messageHandler);
	}

    /**
     * The table is shared by every instance and filled once in the static block below. Keys are
     * exact method names, and each value is a lambda taking the target object and the argument
     * map.
     */
    private static InvokeNamedMethodInvocationMap<ServiceBusQueueImpl> __InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap<>();

    static {
        // Each entry follows the same pattern. A null args map counts as zero arguments, and the
        // count must equal the method's parameter count. For example, invoke("sendMessage",
        // {message: m}) gives count 1, binds "message", casts m with Cast._Map and calls
        // sendMessage. Zero arguments or two arguments fall to the default branch and throw
        // UnsupportedBaseTypeException.
        __InvokeNamedMethodInvocationMap.put("sendMessage", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"message"}, args);
                    return obj.sendMessage(Cast._Map(argColl.get("message")));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("sendMessage", obj);
            }
        });
        // For a no-argument method, only a null or empty args map is accepted; any argument at all
        // is rejected.
        __InvokeNamedMethodInvocationMap.put("getPath", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 0 :
                    return obj.getPath();
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("getPath", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("receiveMessage", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"receiveMessageOptions"}, args);
                    return obj.receiveMessage(Cast._Map(argColl.get("receiveMessageOptions")));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("receiveMessage", obj);
            }
        });
        // The result is the new queue object from the client, not this instance.
        __InvokeNamedMethodInvocationMap.put("update", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"description"}, args);
                    return obj.update(Cast._Map(argColl.get("description")));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("update", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("abandonMessage", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"message"}, args);
                    return obj.abandonMessage(Cast._Map(argColl.get("message")));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("abandonMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("deferMessage", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"message"}, args);
                    return obj.deferMessage(Cast._Map(argColl.get("message")));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("deferMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("deadLetterMessage", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"message"}, args);
                    return obj.deadLetterMessage(Cast._Map(argColl.get("message")));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("deadLetterMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("completeMessage", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"message"}, args);
                    return obj.completeMessage(Cast._Map(argColl.get("message")));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("completeMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("setPrefetchCount", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"prefetchCount"}, args);
                    // The argument is converted to a Java int before the call, so non-numeric
                    // input fails in Cast before reaching the client.
                    return obj.setPrefetchCount(Cast._int(argColl.get("prefetchCount"), false));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("setPrefetchCount", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getPrefetchCount", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 0 :
                    return obj.getPrefetchCount();
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("getPrefetchCount", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("scheduleMessage", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"message"}, args);
                    return obj.scheduleMessage(Cast._Map(argColl.get("message")));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("scheduleMessage", obj);
            }
        });
        // Cast._List yields a raw list that is passed as List<Map>; the elements themselves are
        // not checked here.
        __InvokeNamedMethodInvocationMap.put("sendMessageBatch", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"messages"}, args);
                    return obj.sendMessageBatch(Cast._List(argColl.get("messages")));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("sendMessageBatch", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("cancelScheduledMessage", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"sequenceNumber"}, args);
                    // The sequence number is converted to long, matching the parameter type of
                    // cancelScheduledMessage.
                    return obj.cancelScheduledMessage(Cast._long(argColl.get("sequenceNumber"), false));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("cancelScheduledMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("receiveDeferredMessage", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"receiveDeferredMessageOptions"}, args);
                    return obj.receiveDeferredMessage(Cast._Map(argColl.get("receiveDeferredMessageOptions")));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("receiveDeferredMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("renewLockToken", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"lockToken"}, args);
                    // The lock token is converted to a String before it is forwarded.
                    return obj.renewLockToken(Cast._String(argColl.get("lockToken")));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("renewLockToken", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("peekMessage", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"peekMessageOptions"}, args);
                    return obj.peekMessage(Cast._Map(argColl.get("peekMessageOptions")));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("peekMessage", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getRuntimeInfo", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 0 :
                    return obj.getRuntimeInfo();
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("getRuntimeInfo", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getDescription", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 0 :
                    return obj.getDescription();
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("getDescription", obj);
            }
        });
        // Returns the token string from the client rather than a Struct.
        __InvokeNamedMethodInvocationMap.put("generateSasToken", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"sasRule"}, args);
                    return obj.generateSasToken(Cast._Map(argColl.get("sasRule")));
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("generateSasToken", obj);
            }
        });
        __InvokeNamedMethodInvocationMap.put("getDeadletterQueuePath", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 0 :
                    return obj.getDeadletterQueuePath();
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("getDeadletterQueuePath", obj);
            }
        });
        // The target method returns void, so this entry returns null to the name-based caller
        // after registering the handler.
        __InvokeNamedMethodInvocationMap.put("registerMessageHandler", (obj, args) -> {
            ArgumentCollection argColl = null;
            int count = args != null ? args.size() : 0;
            switch(count) {
                case 1 :
                    argColl = new ArgumentCollection(new String[] {"messageHandler"}, args);
                    obj.registerMessageHandler(Cast._Map(argColl.get("messageHandler")));
                    return null;
                default :
                   throw new CfJspPage.UnsupportedBaseTypeException("registerMessageHandler", obj);
            }
        });
    }

    /**
     * Looks up the lambda by exact method name and runs it against this instance. An unknown name
     * throws the same UnsupportedBaseTypeException as a wrong argument count, so a caller cannot
     * tell the two cases apart by exception type.
     */
    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {
    	NamedMethodInvoker<ServiceBusQueueImpl> invoker = __InvokeNamedMethodInvocationMap.get(methodName);
        if (invoker == null)
        throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        // Passes this instance as the target object and the caller's map unchanged as the
        // arguments.
        return invoker.invoke(this, args);
    }

}
