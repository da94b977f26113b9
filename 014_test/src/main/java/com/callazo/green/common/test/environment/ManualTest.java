/*
 * Configures the manualtest core environment, which runs the testsystem system from its
 * autobuilder.structure file and not in design mode.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class ManualTest extends BaseCoreEnvironment {
    @Override
    public String getTestName() {
        return "manualtest";
    }

    @Override
    protected File getLibraryFile() {
        return new File("webroot/testsystem/autobuilder.structure");
    }

    @Override
    public String getSystemName() {
        return "testsystem";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception {
        return false;
    }
}
