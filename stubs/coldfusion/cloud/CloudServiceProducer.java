// Stand-in for the ColdFusion host (not served by any registry): makes a service handle from a credential and a config.
package coldfusion.cloud;

import coldfusion.cloud.config.AbstractCloudConfig;

public interface CloudServiceProducer<C extends VendorCredential, S extends AbstractCloudConfig> {
    CloudService getServiceHandle(C credential, S config);
}
