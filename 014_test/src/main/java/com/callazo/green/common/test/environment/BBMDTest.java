/*
 * Core environment "bbmdtest", built from an .autolib file. Unlike the inherited defaults, it
 * opens its database writable and starts the core in design mode.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class BBMDTest extends BaseCoreEnvironment {
    public String getTestName() {
        return "bbmdtest";
    }

    @Override
    protected File getLibraryFile() {
        return new File("tests/systems/bbmdtest.autolib");
    }

    public String getSystemName() {
        return "bbmdtest";
    }

    @Override
    public boolean getDatabaseIsReadOnly() throws Exception {
        return false;
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception {
        return true;
    }
}
