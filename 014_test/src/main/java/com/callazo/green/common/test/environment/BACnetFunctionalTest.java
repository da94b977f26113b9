/*
 * Core environment "bacnetfunctional". Its system is built from an .autolib file, so prepare first
 * deletes any old system directory, and the core starts outside design mode.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class BACnetFunctionalTest extends BaseCoreEnvironment {
    public String getTestName()
    {
        return "bacnetfunctional";
    }

    @Override
    protected File getLibraryFile()
    {
        return new File("tests/systems/bacnetfunctional.autolib");
    }

    public String getSystemName()
    {
        return "bacnetfunctional";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception
    {
        return false;
    }
}
