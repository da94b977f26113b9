/*
 * Configures the modeleddevicetest core environment, which loads modeleddevicetest.autolib and
 * runs in design mode. Its test name and system name are the same string.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class ModeledDeviceTest extends BaseCoreEnvironment {

    @Override
    protected File getLibraryFile() throws Exception {
        return new File("tests/systems/modeleddevicetest.autolib");
    }

    @Override
    public String getSystemName() {
        return "modeleddevicetest";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception {
        return true;
    }

    @Override
    public String getTestName() {
        return "modeleddevicetest";
    }

}
