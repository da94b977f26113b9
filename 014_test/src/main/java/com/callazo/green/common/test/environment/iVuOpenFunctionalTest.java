/*
 * Describes a test environment that, like FunctionalTest, names no library and does nothing in
 * prepare, unprepare or stop. Its start only makes rtcl the thread's context class loader and
 * records it in runTestsClassLoader.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class iVuOpenFunctionalTest extends BaseCoreEnvironment {

	@Override
	public String getTestName() {
        return "ivu_open_functional_test";
	}

	@Override
	public void prepare() throws Exception {
		// nothing is needed
	}

    /**
     * Returns false, so this environment opts out of the inherited automatic preparation, whatever
     * the base class ties to this flag.
     */
    @Override
    public boolean autoPrepare() {
        return false;
    }

	@Override
	public void unprepare() throws Exception {
		// nothing is needed
		
	}

    @Override
    protected void startImpl(ClassLoader rtcl) throws Exception {
        // super.startImpl is not called, so the inherited start logic never runs for this
        // environment.
        Thread.currentThread().setContextClassLoader(rtcl);
        runTestsClassLoader = rtcl;
    }

    @Override
	public void stop() throws Exception {
		// nothing is needed
	}
	
	@Override
	protected File getLibraryFile() throws Exception {
		return null;
	}

	@Override
	public String getSystemName() {
        return "ivu_open_functional_test";
	}

	@Override
	protected boolean getRunInDesignMode() throws Exception {
		return false;
	}
}
