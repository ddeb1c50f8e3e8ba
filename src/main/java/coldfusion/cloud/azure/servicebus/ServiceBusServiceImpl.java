/*
 * Gives the server Service Bus configuration and producer objects: getServiceBusConfig fills a new
 * ServiceBusConfig from a Struct using the consumer map in SBConfigMetadata, and
 * getServiceBusProducer creates a producer.
 */
package coldfusion.cloud.azure.servicebus;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.azure.servicebus.metadata.SBConfigMetadata;
import coldfusion.cloud.azure.servicebus.producer.ServiceBusProducer;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceBusService;

public class ServiceBusServiceImpl implements ServiceBusService
{

    @Override
    public AbstractCloudConfig getServiceBusConfig(Struct struct) {
        ServiceBusConfig serviceBusConfig = new ServiceBusConfig();
        // Which struct entries are copied onto the config is decided by the metadata's consumer
        // map.
        ValidatorFiller.INSTANCE.fillObject(serviceBusConfig, struct, SBConfigMetadata.getInstance().getConsumerMap());
        return serviceBusConfig;
    }

    @Override
    public CloudServiceProducer getServiceBusProducer() {
        // A new producer is created on each call; none is cached.
        return new ServiceBusProducer();
    }
    
}
