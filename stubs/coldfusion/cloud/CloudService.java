// Stand-in for the ColdFusion host (not served by any registry): marker type of a cloud service handle.
package coldfusion.cloud;

public interface CloudService {
}
