// Stand-in for the ColdFusion host (not served by any registry): the OSGi service the Service Bus module registers.
package coldfusion.server;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

public interface ServiceBusService {
    AbstractCloudConfig getServiceBusConfig(Struct struct);

    CloudServiceProducer getServiceBusProducer();
}
