/*
 * Configures the ivuexpresstest core environment, which loads the empty_cvu library under the
 * system name cvusystem and does not run in design mode.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class IvuExpressTest extends BaseCoreEnvironment {
    @Override
    public String getTestName() {
        return "ivuexpresstest";
    }

    @Override
    protected File getLibraryFile() {
        return new File("tests/systems/empty_cvu.autolib");
    }

    @Override
    public String getSystemName() {
        return "cvusystem";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception {
        return false;
    }
}
