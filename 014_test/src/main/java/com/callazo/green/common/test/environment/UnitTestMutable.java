/*
 * Sets up the same testsystem environment as UnitTest under the test name unittestmutable, but
 * reports the database as writable. After the inherited start, it also calls
 * EventPointCache.getInstance by reflection through rtcl.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class UnitTestMutable extends BaseCoreEnvironment {
    @Override
    public String getTestName() {
        return "unittestmutable";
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

    /**
     * Returning false here, together with the test name, is what sets this environment apart from
     * UnitTest; its library, system name, mode and start steps are the same.
     */
    @Override
    public boolean getDatabaseIsReadOnly() throws Exception {
        return false;
    }

    @Override
    protected void startImpl(ClassLoader rtcl) throws Exception {
        super.startImpl(rtcl);

        // First, make sure there are some event points...
        callViaReflection(rtcl, "com.callazo.green.core.event.EventPointCache", "getInstance", null);
    }
}
