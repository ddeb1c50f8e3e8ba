// Stand-in for the ColdFusion host (not served by any registry): a Service Bus credential given as a SAS token.
package coldfusion.cloud.azure;

import coldfusion.cloud.VendorCredential;

public class ServiceBusTokenBasedCredential implements VendorCredential {
    private final String alias;
    private final String endpoint;
    private final String entityPath;
    private final String token;

    public ServiceBusTokenBasedCredential(String alias, String endpoint, String entityPath, String token) {
        this.alias = alias;
        this.endpoint = endpoint;
        this.entityPath = entityPath;
        this.token = token;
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

    public String getToken() {
        return token;
    }
}
