/*
 * Core environment "ccntest", built from its .autolib file and run outside design mode with the
 * inherited read-only database setting.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class CCNTest extends BaseCoreEnvironment {
   public String getTestName() {
        return "ccntest";
    }

    @Override
    protected File getLibraryFile() {
        return new File("tests/systems/ccntest.autolib");
    }

    public String getSystemName() {
        return "ccntest";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception {
        return false;
    }
}
