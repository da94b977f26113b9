/*
 * Finds the logic builder tests without starting any system. It builds a class loader over the
 * compiled test folder and the module folders and jars those tests depend on. It then passes that
 * loader and the test folder to SimpleTestCollector and returns the methods it collects.
 */
package com.callazo.green.common.test.environment;

import com.callazo.green.common.test.collector.SimpleTestCollector;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

public class LogicBuilderTest extends BaseEnvironment {
    @Override
    public String getTestName() {
        return "logicbuildertest";
    }

    @Override
    public List<Method> findTests() throws Exception {
        final String testPath = "bin/classes/logicbuilder";
        // All paths are relative to the working directory. The loader has no explicit parent, so
        // it delegates to the system class loader first and then searches these URLs in the listed
        // order.
        ClassLoader testClassLoader = new URLClassLoader(new URL[] {
                new File(testPath).toURI().toURL(),
                new File("classes/common").toURI().toURL(),
                new File("classes/equipmentbuilderui").toURI().toURL(),
                new File("classes/salfoundation").toURI().toURL(),
                new File("classes/salrenderer").toURI().toURL(),
                new File("classes/viewbuilder").toURI().toURL(),
                new File("lib/simulator.jar").toURI().toURL(),
                new File("lib/xeikon-core.jar").toURI().toURL(),
                new File("lib/xerces.jar").toURI().toURL(),
        });

        return new SimpleTestCollector(testPath, testClassLoader).collectTests();
    }

}
