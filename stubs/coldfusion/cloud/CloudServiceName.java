// Stand-in for the ColdFusion host (not served by any registry): the cloud services the host knows.
package coldfusion.cloud;

public enum CloudServiceName {
    SERVICE_BUS
}
