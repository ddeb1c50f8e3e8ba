/*
 * Sets up one shared host for the Service Bus tests and gives them small helpers. startHost starts
 * LocalServiceBus and a Felix framework. It then runs the module's Activator against that
 * framework's bundle context, looks up the ServiceBusService it registers, and builds one
 * ServiceBusClientImpl from a credential and a config struct. The service and client are static,
 * so every subclass uses the same pair. The helpers build structs from key/value pairs, make
 * CFML-style named-argument calls, give unique entity names, and pull the message list out of a
 * response.
 */
package coldfusion.cloud.azure.servicebus;

import coldfusion.cloud.azure.AzureCredential;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceBusService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import localservicebus.LocalServiceBus;
import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.BeforeAll;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/** The host's part for the tests: the local Service Bus replacement, the bundle started in Felix, and one client. */
abstract class ServiceBusTestSupport {

    static final String CONNECTION = "Endpoint=sb://localhost/;SharedAccessKeyName=RootManageSharedAccessKey;SharedAccessKey=testKey";
    /**
     * Shared by every test on the one bus, so each name() result is unique for the JVM's lifetime.
     */
    private static final AtomicInteger names = new AtomicInteger();
    static ServiceBusService service;
    static ServiceBusClientImpl client;

    @BeforeAll
    static synchronized void startHost() throws Exception {
        // Each test class's @BeforeAll reaches here; the null check plus synchronized make the
        // setup run once, not once per class.
        if (client == null) {
            LocalServiceBus.start();
            Felix felix = startFelix("target/felix-tests");
            BundleContext context = felix.getBundleContext();
            // The Activator is started by hand with the framework's context; the lookup on the
            // next line depends on the service it registers.
            new Activator().start(context);
            service = (ServiceBusService) context.getService(context.getServiceReference(ServiceBusService.class.getName()));
            client = (ServiceBusClientImpl) service.getServiceBusProducer().getServiceHandle(new AzureCredential("tests", CONNECTION),
                    service.getServiceBusConfig(struct("serviceName", "SERVICE_BUS", "alias", "tests", "operationTimeout", "PT10S")));
        }
    }

    static Felix startFelix(String storage) throws Exception {
        // Storage is wiped when the framework first initialises, so bundle state left by an
        // earlier run does not carry over.
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, storage,
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        return felix;
    }

    static Struct struct(Object... keyValues) {
        Struct struct = new Struct();
        // Arguments are read as key/value pairs: struct("a", 1, "b", 2) gives {a:1, b:2}. An odd
        // count throws ArrayIndexOutOfBoundsException, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            struct.put((String) keyValues[i], keyValues[i + 1]);
        }
        return struct;
    }

    /** A CFML call by named arguments. */
    static Object call(NamedInvokable target, String method, Object... namedArgs) throws Throwable {
        return target.invoke(method, struct(namedArgs), null);
    }

    static String name(String prefix) {
        // For example, name("sales") returns "sales-1" on the first call overall and "sales-2" on
        // the next.
        return prefix + "-" + names.incrementAndGet();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> messages(Object response) {
        // The response must be a Map; the result is null if it has no "messages" key.
        return (List<Map<String, Object>>) ((Map<?, ?>) response).get("messages");
    }
}
