/*
 * Describes a test environment that names no system library and does nothing in prepare, unprepare
 * or stop. Starting it only makes rtcl the current thread's context class loader and stores it in
 * the inherited runTestsClassLoader field.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

/**
 * A special environment that does not prepare, load or stop any system; it only installs the test class loader.
 */
public class FunctionalTest extends BaseCoreEnvironment {

    @Override
    public String getTestName() {
        return "functional-tests";
    }

    @Override
    public void prepare() throws Exception {
    }

    @Override
    public boolean autoPrepare() {
        return false;
    }

    @Override
    public void unprepare() throws Exception {
    }

    @Override
    protected void startImpl(ClassLoader rtcl) throws Exception {
        // super.startImpl is not called, so the inherited start logic is skipped and only the
        // class loader setup below runs.
        Thread.currentThread().setContextClassLoader(rtcl);
        runTestsClassLoader = rtcl;
    }

    @Override
    public void stop() throws Exception {
    }

    @Override
    protected File getLibraryFile() throws Exception {
        return null;
    }

    @Override
    public String getSystemName() {
        return "functional-tests";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception {
        return false;
    }
}
