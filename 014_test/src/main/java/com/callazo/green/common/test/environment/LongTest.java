/*
 * Configures the longtest core environment in design mode from longtest.autolib. Its prepare step
 * adds one thing to the inherited preparation: copying omnicience.jsp from the testsystem web
 * folder into the longtest one.
 */
package com.callazo.green.common.test.environment;

import com.callazo.green.common.FileHelper;

import java.io.File;

public class LongTest extends BaseCoreEnvironment {
    @Override
    public String getTestName() {
        return "longtest";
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

    @Override
    public void prepare() throws Exception {
        super.prepare();

        // This copy comes after super.prepare, so it happens once the inherited preparation has
        // finished.
        FileHelper.fileCopy(new File("webroot/testsystem/omnicience.jsp"), new File("webroot/longtest/omnicience.jsp"), true, false);
    }
}
