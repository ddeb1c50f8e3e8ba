/*
 * Hands out Service Bus clients cached by the pair of credential alias and config alias, building
 * each client at most once. getServiceHandle turns null aliases into empty strings, builds the key
 * and passes it to createServiceBusClient, which does a double-checked lookup.
 */
package coldfusion.cloud.azure.servicebus.producer;

import coldfusion.cloud.CloudService;
import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.VendorCredential;
import coldfusion.cloud.azure.servicebus.ServiceBusClient;
import coldfusion.cloud.azure.servicebus.ServiceBusClientImpl;
import coldfusion.cloud.azure.servicebus.ServiceBusConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceBusProducer implements CloudServiceProducer<VendorCredential, ServiceBusConfig>{

    /**
     * Static, so all producer instances share one cache; List keys compare by their elements, so
     * equal alias pairs find the same client.
     */
    private static Map<List<String>, ServiceBusClient> aliasesToServiceBusClient = new ConcurrentHashMap<List<String>, ServiceBusClient>();

    @Override
    public CloudService getServiceHandle(VendorCredential credential, ServiceBusConfig serviceConfig) {
        String credentialAlias = credential.getAlias();
        // A null alias becomes empty, so it shares a cache entry with an empty alias.
        if(credentialAlias == null) {
            credentialAlias = "";
        }
        String configAlias = serviceConfig.getConfigAlias();
        if(configAlias == null){
            configAlias = "";
        }
        List<String> id = Arrays.asList(credentialAlias, configAlias);

        return createServiceBusClient(id, credential, serviceConfig);
    }

    private ServiceBusClient createServiceBusClient(List<String> id, VendorCredential credential, ServiceBusConfig config) {
        ServiceBusClient serviceBusClient =  aliasesToServiceBusClient.get(id);
        if(serviceBusClient == null) {
            synchronized (ServiceBusProducer.class) {
                // Read again under the lock so two threads that both missed above do not build two
                // clients.
                serviceBusClient = aliasesToServiceBusClient.get(id);
                if(serviceBusClient == null) {
                    serviceBusClient = new ServiceBusClientImpl(credential,config);
                    aliasesToServiceBusClient.put(id, serviceBusClient);
                }
            }
        }
        return serviceBusClient;
    }
}
