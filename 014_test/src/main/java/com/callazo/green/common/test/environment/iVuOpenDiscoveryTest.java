/*
 * Configures the ivu_plus_discovery core environment, which runs ivu_plus.autolib and not in
 * design mode. After the inherited start, it calls EventPointCache.getInstance through the runtime
 * class loader.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class iVuOpenDiscoveryTest extends BaseCoreEnvironment {

    @Override
    public String getTestName() {
        return "ivu_plus_discovery";
    }

    @Override
    protected File getLibraryFile() {
        return new File("tests/systems/ivu_plus.autolib");
    }

    @Override
    public String getSystemName() {
        return "ivu_plus";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception {
        return false;
    }

    @Override
    protected void startImpl(ClassLoader rtcl) throws Exception {
        // Runs before the reflective call so the base start has finished first. Both steps use the
        // same rtcl loader.
        super.startImpl(rtcl);
        // Make sure there are some event points
        callViaReflection(rtcl, "com.callazo.green.core.event.EventPointCache", "getInstance", null);
    }

}
