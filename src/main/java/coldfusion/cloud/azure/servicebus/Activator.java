/*
 * Registers a new ServiceBusServiceImpl under the ServiceBusService interface name when the bundle
 * starts, and keeps the registration that stop later hands to FelixUtil.stopBundle.
 */
package coldfusion.cloud.azure.servicebus;

import coldfusion.server.ServiceBusService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    private ServiceRegistration serviceReg;

    public void start(BundleContext context) {
        try {
            serviceReg = context.registerService(ServiceBusService.class.getName(), new ServiceBusServiceImpl(), null);
        } catch (Throwable e) {
            // Rethrowing after logging lets the framework see that start failed, and serviceReg
            // then stays unassigned.
            e.printStackTrace();
            throw e;
        }
    }

    public void stop(BundleContext context) {
        FelixUtil.stopBundle("azureservicebus", context, serviceReg);
    }
}
