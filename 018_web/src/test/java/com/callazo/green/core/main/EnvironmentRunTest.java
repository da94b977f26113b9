package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.test.environment.BaseCoreEnvironment;
import com.callazo.green.common.test.environment.Environment;
import com.callazo.green.common.test.environment.EnvironmentManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.jupiter.api.Test;

/**
 * A test runner's whole round on an environment whose system is built from a library file:
 * prepare (AutoBuilder), start (the core and the web UI, whose JesterServlet hands over the
 * loader the tests run in), findTests, createTestSuite, run, stop, unprepare.
 */
class EnvironmentRunTest {
    @Test
    void runsTheEnvironmentsTestsOnTheSystemBuiltFromItsLibrary() throws Exception {
        File library = new File("tests/systems/bbmdtest.autolib");
        library.getParentFile().mkdirs();
        Files.writeString(library.toPath(), "/trees/network=\n/trees/network/lab=\n/trees/network/lab/~networknumber=1600\n");
        File testClass = new File(CJProduct.getBinDir(), "classes/core/com/callazo/green/core/main/ZTestBuiltSystem.class");
        testClass.getParentFile().mkdirs();
        try (InputStream in = ZTestBuiltSystem.class.getResourceAsStream("ZTestBuiltSystem.class")) {
            Files.copy(in, testClass.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        int port = Http.freePort();
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(port));
        // as at the runner's first start: no loader from the web UI yet
        BaseCoreEnvironment.setWebuiClassLoader(null);
        ClassLoader context = Thread.currentThread().getContextClassLoader();

        // the build replaces the node store's trees: the other tests' nodes come back afterwards
        File nodes = new File(CJProductDirectories.getDataDir(), "nodes.properties");
        byte[] kept = nodes.exists() ? Files.readAllBytes(nodes.toPath()) : null;

        Environment env = EnvironmentManager.getEnvironment("bbmdtest");
        TestResult result = new TestResult();
        List<Method> tests;
        try {
            env.prepare();
            assertTrue(new File("webroot/bbmdtest/system.properties").isFile());
            env.start();
            tests = env.findTests();
            TestSuite suite = env.createTestSuite(tests);
            suite.run(result);
        } finally {
            env.stop();
            env.unprepare();
            Thread.currentThread().setContextClassLoader(context);
            if (kept != null)
                Files.write(nodes.toPath(), kept);
            else
                Files.deleteIfExists(nodes.toPath());
        }
        assertEquals(1, tests.size());
        assertEquals(1, result.runCount());
        assertEquals(0, result.failureCount() + result.errorCount(), () -> java.util.Collections.list(result.failures()).toString()
                + java.util.Collections.list(result.errors()));
        assertFalse(env.isStarted());
        assertThrows(ConnectException.class, () -> new Http(port).get("/~index"));
    }
}
