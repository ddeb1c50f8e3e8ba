// Stand-in for the ColdFusion host (not served by any registry): a credential registered under an alias.
package coldfusion.cloud;

public interface VendorCredential {
    String getAlias();
}
