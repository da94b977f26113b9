/*
 * Finds the site builder tests without starting a system. It loads the compiled classes in
 * bin/classes/config together with the core, controller and common module classes, and returns the
 * methods SimpleTestCollector collects there.
 */
package com.callazo.green.common.test.environment;

import com.callazo.green.common.test.collector.SimpleTestCollector;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

public class SiteBuilderTest extends BaseEnvironment {

    @Override
    public String getTestName() {
        return "sitebuildertest";
    }

    @Override
    public List<Method> findTests() throws Exception {
        // The test folder is named config, not sitebuilder; the collector scans only this folder,
        // while the other URLs just supply the classes it depends on.
        final String testPath = "bin/classes/config";
        ClassLoader testClassLoader = new URLClassLoader(new URL[] {
                new File(testPath).toURI().toURL(),
                new File("classes/core").toURI().toURL(),
                new File("classes/controller").toURI().toURL(),
                new File("classes/common").toURI().toURL()
        });

        return new SimpleTestCollector(testPath, testClassLoader).collectTests();
    }
}
