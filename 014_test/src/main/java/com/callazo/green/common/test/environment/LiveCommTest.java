package com.callazo.green.common.test.environment;

import java.io.File;

public class LiveCommTest extends BaseCoreEnvironment {
    @Override
    public String getTestName() {
        return "livecommtest";
    }

    @Override
    protected File getLibraryFile() {
        return new File("tests/systems/livecommtest.autolib");
    }

    @Override
    public String getSystemName() {
        return "livecommtest";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception {
        return false;
    }

    /**
     * The download goes through rtcl, the loader the core then starts in. It runs before
     * super.startImpl.
     */
    @Override
    protected void startImpl(ClassLoader rtcl) throws Exception {
        // Run the unit-test download before the system is started
        callViaReflection(rtcl, "com.callazo.green.core.tools.AutoDownloadTool", "downloadForUnitTest", null);
        // Keep this call after the download so that the download finishes before the system
        // starts.
        super.startImpl(rtcl);
    }

}
