/*
 * Core environment "colorcache", built from an .autolib file. Its core runs in design mode with
 * the inherited read-only database setting.
 */
package com.callazo.green.common.test.environment;

import java.io.File;

public class ColorCacheTest extends BaseCoreEnvironment {
    @Override
    protected File getLibraryFile() throws Exception {
        return new File("tests/systems/colorcache.autolib");
    }

    @Override
    public String getSystemName() {
        return "colorcache";
    }

    @Override
    protected boolean getRunInDesignMode() throws Exception {
        return true;
    }

    @Override
    public String getTestName() {
        return "colorcache";
    }
}
