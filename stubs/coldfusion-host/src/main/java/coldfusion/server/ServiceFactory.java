// Stand-in for the host runtime's service registry.
package coldfusion.server;

/**
 * Returns one shared instance per service.
 */
public final class ServiceFactory {

    private static final RuntimeService RUNTIME = new RuntimeService();
    private static final LicenseService LICENSE = new LicenseService();

    private ServiceFactory() {
    }

    public static RuntimeService getRuntimeService() {
        return RUNTIME;
    }

    public static LicenseService getLicenseService() {
        return LICENSE;
    }
}
