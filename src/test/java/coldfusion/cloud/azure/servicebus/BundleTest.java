/*
 * Tests the bundle's entry points against the fixtures of ServiceBusTestSupport: the shared
 * service, client and CONNECTION string, and the struct and call helpers. One test starts its own
 * Felix framework to watch the Activator register and withdraw the ServiceBusService. The others
 * use the shared service to build configs from structs, get clients for three kinds of credential,
 * and drive methods by argument name through call.
 */
package coldfusion.cloud.azure.servicebus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.azure.AzureCredential;
import coldfusion.cloud.azure.ServiceBusKeyBasedCredential;
import coldfusion.cloud.azure.ServiceBusTokenBasedCredential;
import coldfusion.runtime.CfJspPage;
import coldfusion.server.ServiceBusService;

import com.microsoft.azure.servicebus.primitives.RetryPolicy;

import java.time.Duration;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

/** Jobs 1, 2, 3 and 20: the bundle's start and stop, the config, client handles and named invocation. */
class BundleTest extends ServiceBusTestSupport {

    @Test
    void startRegistersTheServiceAndStopUnregistersIt() throws Exception {
        Felix felix = startFelix("target/felix-bundle-test");
        try {
            BundleContext context = felix.getBundleContext();
            Activator activator = new Activator();
            activator.start(context);
            Object registered = context.getService(context.getServiceReference(ServiceBusService.class.getName()));
            assertTrue(registered instanceof ServiceBusServiceImpl);
            activator.stop(context);
            // After stop the reference is gone, so a new lookup by the same name finds nothing.
            assertNull(context.getServiceReference(ServiceBusService.class.getName()));
        } finally {
            felix.stop();
            felix.waitForStop(10000);
        }
    }

    @Test
    void configIsBuiltFromAStructAndChecked() {
        // The keys are given as SERVICENAME and Alias yet are still read, so key case does not
        // matter; operationTimeout is an ISO-8601 duration, and PT45S gives 45 seconds.
        ServiceBusConfig config = (ServiceBusConfig) service.getServiceBusConfig(struct(
                "SERVICENAME", "SERVICE_BUS", "Alias", "orders", "operationTimeout", "PT45S", "retryPolicy", "NoRetry"));
        assertEquals("orders", config.getConfigAlias());
        assertEquals(Duration.ofSeconds(45), config.getOperationTimeout());
        assertEquals(RetryPolicy.getNoRetry().toString(), config.getRetryPolicy().toString());
        // With no serviceName at all the struct is still accepted, and Exponential maps to the
        // SDK's default retry policy; policies are compared by their toString text.
        ServiceBusConfig defaults = (ServiceBusConfig) service.getServiceBusConfig(struct("retryPolicy", "Exponential"));
        assertEquals(RetryPolicy.getDefault().toString(), defaults.getRetryPolicy().toString());
        // A serviceName other than the Service Bus one and a timeout that does not parse as a
        // duration are both refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.getServiceBusConfig(struct("serviceName", "S3")));
        assertThrows(IllegalArgumentException.class, () -> service.getServiceBusConfig(struct("operationTimeout", "soon")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void oneClientPerCredentialAndConfigAlias() throws Throwable {
        CloudServiceProducer producer = service.getServiceBusProducer();
        Object config = service.getServiceBusConfig(struct("alias", "handles"));
        Object byConnection = producer.getServiceHandle(new AzureCredential("connection", CONNECTION), (ServiceBusConfig) config);
        // The key-based and token-based credentials take the endpoint and either a key name and
        // key or a ready SAS string, not a connection string.
        Object byKey = producer.getServiceHandle(new ServiceBusKeyBasedCredential("key", "sb://localhost/", "", "RootManageSharedAccessKey", "testKey"), (ServiceBusConfig) config);
        Object byToken = producer.getServiceHandle(new ServiceBusTokenBasedCredential("token", "sb://localhost/", "",
                "SharedAccessSignature sr=amqp%3A%2F%2Flocalhost&sig=x&se=4102444800&skn=RootManageSharedAccessKey"), (ServiceBusConfig) config);
        // A new credential object with the same name and the same config returns the very same
        // client, so handles are keyed by name and alias, not by object identity.
        assertSame(byConnection, producer.getServiceHandle(new AzureCredential("connection", CONNECTION), (ServiceBusConfig) config));
        assertNotSame(byConnection, producer.getServiceHandle(new AzureCredential("connection", CONNECTION),
                (ServiceBusConfig) service.getServiceBusConfig(struct("alias", "other"))));
        // Name a-b with alias c and name a with alias b-c must not share a client; a key that
        // joined the two with a hyphen would turn both into a-b-c.
        assertNotSame(producer.getServiceHandle(new AzureCredential("a-b", CONNECTION), (ServiceBusConfig) service.getServiceBusConfig(struct("alias", "c"))),
                producer.getServiceHandle(new AzureCredential("a", CONNECTION), (ServiceBusConfig) service.getServiceBusConfig(struct("alias", "b-c"))));
        for (Object handle : new Object[] {byConnection, byKey, byToken}) {
            assertTrue(((ServiceBusClientImpl) handle).listQueues().containsKey("queueList"));
        }
    }

    @Test
    void namedInvocationDispatchesByArgumentNames() throws Throwable {
        // call maps named arguments onto a method: entityName orders gives
        // orders/$DeadLetterQueue.
        assertEquals("orders/$DeadLetterQueue", call(client, "getDeadletterQueuePath", "entityName", "orders"));
        // The subscription is built from the client, the subscription name and the topic path, and
        // its own dead-letter path needs no argument.
        ServiceBusSubscriptionImpl subscription = new ServiceBusSubscriptionImpl(client, "audit", "orders");
        assertEquals("orders/Subscriptions/audit/$DeadLetterQueue", call(subscription, "getDeadletterQueuePath"));
        // A missing required argument, an unknown method and an argument that the target's method
        // does not take all fail with UnsupportedBaseTypeException.
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(client, "getDeadletterQueuePath"));
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(client, "noSuchMethod", "entityName", "orders"));
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class,
                () -> call(subscription, "getDeadletterQueuePath", "entityName", "orders"));
    }
}
