/*
 * Configures the unittest core environment on the testsystem structure file, not in design mode.
 * Once the inherited start has run, it calls EventPointCache.getInstance by name through the
 * runtime class loader.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class UnitTest extends BaseCoreEnvironment {
    @Override
    public String getTestName() {
        return "unittest";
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

    @Override
    protected void startImpl(ClassLoader rtcl) throws Exception {
        // The base start runs first, and the reflective call after it goes through the same rtcl
        // loader with null as its last argument.
        super.startImpl(rtcl);

        // First, make sure there are some event points...
        callViaReflection(rtcl, "com.callazo.green.core.event.EventPointCache", "getInstance", null);
    }
}
