// Stand-in for the ColdFusion host (not served by any registry): stops a module bundle by unregistering its service.
package coldfusion.server.felix;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public final class FelixUtil {
    private FelixUtil() {
    }

    public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration<?> registration) {
        if (registration == null) {
            return;
        }
        try {
            registration.unregister();
        } catch (IllegalStateException alreadyUnregistered) {
            // nothing left to do
        }
    }
}
