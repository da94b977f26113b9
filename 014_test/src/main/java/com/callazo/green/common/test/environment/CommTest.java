package com.callazo.green.common.test.environment;

import java.io.File;

public class CommTest extends BaseCoreEnvironment {
    public String getTestName()
    {
        return "commtest";
    }

    @Override
    protected File getLibraryFile()
    {
        return new File("tests/systems/commtest.autolib");
    }

    public String getSystemName()
    {
        return "commtest";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception
    {
        return false;
    }

    @Override
    protected void startImpl(ClassLoader rtcl) throws Exception
    {
        // Runs before super.startImpl, through the loader the core is about to start in
        // (runTestsClassLoader is not set until the core has started).
        callViaReflection(rtcl, "com.callazo.green.core.tools.AutoDownloadTool", "downloadForUnitTest", null);
        super.startImpl(rtcl);
    }
}
