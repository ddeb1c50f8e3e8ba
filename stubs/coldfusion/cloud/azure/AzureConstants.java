// Stand-in for the ColdFusion host (not served by any registry): base class of the Azure modules' constants.
package coldfusion.cloud.azure;

public class AzureConstants {
}
