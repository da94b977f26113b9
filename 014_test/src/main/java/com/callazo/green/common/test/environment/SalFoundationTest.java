/*
 * Finds the sal foundation tests without starting a system. It builds a class loader over the
 * compiled test folder, the common classes and three jars, then returns what SimpleTestCollector
 * collects from that folder.
 */
package com.callazo.green.common.test.environment;

import com.callazo.green.common.test.collector.SimpleTestCollector;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

public class SalFoundationTest extends BaseEnvironment {

    @Override
    public String getTestName() {
        return "salfoundationtest";
    }

    @Override
    public List<Method> findTests() throws Exception {
        final String testPath = "bin/classes/salfoundation";
        // The test folder is both the first URL here and the path the collector scans, so the
        // classes it finds can be loaded by this loader.
        ClassLoader testClassLoader = new URLClassLoader(new URL[] {
                new File(testPath).toURI().toURL(),
                new File("classes/common").toURI().toURL(),
                new File("lib/axis.jar").toURI().toURL(),
                new File("lib/jaxrpc.jar").toURI().toURL(),
                new File("lib/xeikon-core.jar").toURI().toURL()
        });
        
        return new SimpleTestCollector(testPath, testClassLoader).collectTests();
    }

}
