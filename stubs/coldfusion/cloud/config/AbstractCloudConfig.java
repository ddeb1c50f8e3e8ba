// Stand-in for the ColdFusion host (not served by any registry): base of a cloud service configuration.
package coldfusion.cloud.config;

import coldfusion.cloud.CloudServiceName;

public abstract class AbstractCloudConfig {
    private String configAlias;
    private CloudServiceName serviceName;

    public String getConfigAlias() {
        return configAlias;
    }

    public void setConfigAlias(String configAlias) {
        this.configAlias = configAlias;
    }

    public AbstractCloudConfig serviceName(CloudServiceName serviceName) {
        this.serviceName = serviceName;
        return this;
    }
}
