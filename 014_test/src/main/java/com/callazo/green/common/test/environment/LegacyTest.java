/*
 * Configures the legacytest core environment, which loads legacysystem.autolib under the system
 * name legacysystem and runs it in design mode.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class LegacyTest extends BaseCoreEnvironment {
    @Override
    public String getTestName() {
        return "legacytest";
    }

    @Override
    protected File getLibraryFile() {
        return new File("tests/systems/legacysystem.autolib");
    }

    @Override
    public String getSystemName() {
        return "legacysystem";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception {
        return true;
    }
}
