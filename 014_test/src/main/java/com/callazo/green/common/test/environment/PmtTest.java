/*
 * Configures the pmt_test core environment, which loads pmt_test.autolib and runs in design mode.
 * Its test name and system name are the same.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class PmtTest extends BaseCoreEnvironment {

    @Override
    protected File getLibraryFile() throws Exception {
        return new File("tests/systems/pmt_test.autolib");
    }

    @Override
    public String getSystemName() {
        return "pmt_test";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception {
        return true;
    }

    @Override
    public String getTestName() {
        return "pmt_test";
    }

}
