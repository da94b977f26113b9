/*
 * Configures the waptemplates environment, which reuses the longtest system and library in design
 * mode but does not override prepare as LongTest does.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class WapTest extends BaseCoreEnvironment {
    @Override
    public String getTestName() {
        return "waptemplates";
    }

    @Override
    protected File getLibraryFile() {
        return new File("tests/systems/longtest.autolib");
    }

    @Override
    public String getSystemName() {
        return "longtest";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception {
        return true;
    }
}
