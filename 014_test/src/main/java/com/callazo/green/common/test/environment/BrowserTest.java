/*
 * Core environment whose test name differs from its system name "testsystem". Its library is a
 * .structure file, so prepare keeps an existing system directory before autobuilding.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class BrowserTest extends BaseCoreEnvironment {
    public String getTestName()
    {
        return "webctrltest";
    }

    @Override
    protected File getLibraryFile()
    {
        return new File("webroot/testsystem/autobuilder.structure");
    }

    public String getSystemName()
    {
        return "testsystem";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception
    {
        return false;
    }
}
