// Stand-in for the ColdFusion host (not served by any registry): an Azure credential given as a connection string.
package coldfusion.cloud.azure;

import coldfusion.cloud.VendorCredential;

public class AzureCredential implements VendorCredential {
    private final String alias;
    private final String connectionString;

    public AzureCredential(String alias, String connectionString) {
        this.alias = alias;
        this.connectionString = connectionString;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public String getConnectionString() {
        return connectionString;
    }
}
