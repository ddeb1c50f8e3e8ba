// Stand-in for the ColdFusion host (not served by any registry): a Service Bus credential given as a SAS key name and key.
package coldfusion.cloud.azure;

import coldfusion.cloud.VendorCredential;

public class ServiceBusKeyBasedCredential implements VendorCredential {
    private final String alias;
    private final String endpoint;
    private final String entityPath;
    private final String sasKeyName;
    private final String sasKey;

    public ServiceBusKeyBasedCredential(String alias, String endpoint, String entityPath, String sasKeyName, String sasKey) {
        this.alias = alias;
        this.endpoint = endpoint;
        this.entityPath = entityPath;
        this.sasKeyName = sasKeyName;
        this.sasKey = sasKey;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getEntityPath() {
        return entityPath;
    }

    public String getSasKeyName() {
        return sasKeyName;
    }

    public String getSasKey() {
        return sasKey;
    }
}
