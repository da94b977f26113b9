/*
 * Keeps one instance of each environment in a static array and finds them by test name.
 */
package com.callazo.green.common.test.environment;

public class EnvironmentManager {
    /**
     * Creating these instances loads BaseCoreEnvironment, which builds its static test-finding
     * class loader.
     */
    private static final Environment[] envs = new Environment[]{
            new BBMDTest(),
            new BrowserTest(),
            new CCNTest(),
            new CommTest(),
            new LiveCommTest(),
            new FunctionalTest(),
            new IvuExpressTest(),
            new LogicBuilderTest(),
            new LongTest(),
            new ManualTest(),
            new SalFoundationTest(),
            new SiteBuilderTest(),
            new UnitTest(), 
            new UnitTestMutable(),
            new ViewBuilderTest(),
            new WapTest(),      
            new iVuOpenDiscoveryTest(),
            new LegacyTest(),
            new iVuOpenFunctionalTest(),
            new BACnetFunctionalTest(),
            new ColorCacheTest(),
            new EmptyAlcDbTest(),
            new PmtTest(),
            new ModeledDeviceTest()
    };

    private EnvironmentManager() { }

    public static Environment[] getEnvironments() {
        // This is the internal array itself, so changes by callers affect later lookups.
        return envs;
    }

    public static Environment getEnvironment(String envName) {
        // The match ignores case, and the first environment with that name is returned; null means
        // no environment has it.
        for (Environment environment : envs) {
            if (environment.getTestName().equalsIgnoreCase(envName)) {
                return environment;
            }
        }
        return null;
    }
}
