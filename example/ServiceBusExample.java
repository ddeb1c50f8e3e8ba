// The host's part, as a ColdFusion page would run it: starts the bundle in Apache Felix, looks up the ServiceBusService,
// builds a config and a credential, gets a client and makes a few calls. Settings (system properties):
//   servicebus.connectionString  default Endpoint=sb://localhost/;SharedAccessKeyName=RootManageSharedAccessKey;SharedAccessKey=local
//   servicebus.local             default true: start the local Service Bus replacement (stubs/localservicebus) in this JVM first
import coldfusion.cloud.CloudService;
import coldfusion.cloud.azure.AzureCredential;
import coldfusion.cloud.azure.servicebus.Activator;
import coldfusion.cloud.azure.servicebus.ServiceBusClient;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceBusService;

import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Any value of servicebus.local other than true, in any case, skips the in-JVM stub, and the
 * connection string must then reach a real namespace.
 */
public class ServiceBusExample {

    public static void main(String[] args) throws Exception {
        if (Boolean.parseBoolean(System.getProperty("servicebus.local", "true"))) {
            localservicebus.LocalServiceBus.start();
        }
        // The framework cache lives under target/felix-cache and is wiped when the framework first
        // initializes, so no bundle state from an earlier run carries over.
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-cache",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        BundleContext context = felix.getBundleContext();
        // The Activator is not installed as a bundle but started by hand on the framework's own
        // context, and it must run before the lookup below, which would otherwise find no
        // reference.
        Activator activator = new Activator();
        activator.start(context);
        try {
            ServiceReference<?> reference = context.getServiceReference(ServiceBusService.class.getName());
            ServiceBusService service = (ServiceBusService) context.getService(reference);

            Struct configStruct = new Struct();
            configStruct.put("serviceName", "SERVICE_BUS");
            configStruct.put("alias", "exampleConfig");
            AbstractCloudConfig config = service.getServiceBusConfig(configStruct);
            AzureCredential credential = new AzureCredential("exampleCredential", System.getProperty("servicebus.connectionString",
                    "Endpoint=sb://localhost/;SharedAccessKeyName=RootManageSharedAccessKey;SharedAccessKey=local"));
            // The producer returns a client for this credential and config alias, and BundleTest
            // shows that a repeat with the same pair returns the same instance.
            CloudService handle = service.getServiceBusProducer().getServiceHandle(credential, config);
            System.out.println("client: " + handle);

            ServiceBusClient client = (ServiceBusClient) handle;
            client.createQueue("example-queue");
            System.out.println("queues: " + client.listQueues());
            Struct message = new Struct();
            message.put("messageBody", "Hello from the example");
            message.put("label", "greeting");
            client.sendMessage("example-queue", message, "queue");
            Struct receiveOptions = new Struct();
            // RECEIVEANDDELETE removes the message as it is read, so no lock token has to be
            // settled before the queue is deleted.
            receiveOptions.put("receiveMode", "RECEIVEANDDELETE");
            receiveOptions.put("serverWaitTime", 5);
            System.out.println("received: " + client.receiveMessage("example-queue", receiveOptions));
            client.deleteQueue("example-queue");
            System.out.println("deleted example-queue; queues: " + client.listQueues());
        } finally {
            // The activator is stopped before the framework, and the framework then gets up to
            // 10000 ms to finish stopping.
            activator.stop(context);
            felix.stop();
            felix.waitForStop(10000);
        }
        // System.exit ends the JVM even if threads started by the local stub or the client are
        // still running.
        System.exit(0);
    }
}
