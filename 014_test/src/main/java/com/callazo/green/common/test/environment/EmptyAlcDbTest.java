/*
 * Core environment "empty_alc", built from an .autolib file and started in design mode with the
 * inherited read-only database setting.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class EmptyAlcDbTest extends BaseCoreEnvironment {
    @Override
    protected File getLibraryFile() throws Exception {
        return new File("tests/systems/empty_alc.autolib");
    }

    @Override
    public String getSystemName() {
        return "empty_alc";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception {
        return true;
    }

    @Override
    public String getTestName() {
        return "empty_alc";
    }
}
