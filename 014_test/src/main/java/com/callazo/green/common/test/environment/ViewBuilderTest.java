/*
 * Finds the view builder tests without starting a system. It builds a class loader over the
 * compiled viewbuilder test folder, several module class folders and the system node icons jar. It
 * then returns the methods SimpleTestCollector collects from the test folder.
 */
package com.callazo.green.common.test.environment;

import com.callazo.green.common.test.collector.SimpleTestCollector;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

public class ViewBuilderTest extends BaseEnvironment {

    @Override
    public String getTestName() {
        return "viewbuildertest";
    }

    @Override
    public List<Method> findTests() throws Exception {
        final String testPath = "bin/classes/viewbuilder";
        // The test folder is listed first and is also the path given to the collector. The other
        // entries only supply the classes those tests depend on.
        ClassLoader testClassLoader = new URLClassLoader(new URL[] {
                new File(testPath).toURI().toURL(),
                new File("classes/common").toURI().toURL(),
                new File("classes/core").toURI().toURL(),
                new File("classes/equipmentbuilderui").toURI().toURL(),
                new File("classes/salfoundation").toURI().toURL(),
                new File("classes/salrenderer").toURI().toURL(),
                new File("lib/system_node_icons.jar").toURI().toURL()
        });
        
        return new SimpleTestCollector(testPath, testClassLoader).collectTests();
    }

}
