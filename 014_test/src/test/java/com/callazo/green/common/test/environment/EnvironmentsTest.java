/*
 * Every test shares one product tree, which ProductTree.build makes before the first test. Each
 * test clears the web UI loader before it runs and puts back the thread's context class loader
 * afterwards, in case a started environment leaves another one in place. Environments are fetched
 * by name from EnvironmentManager. The expected method names come from the classes ProductTree
 * compiles, and the names helper reduces methods to Class.method strings so sets can be compared.
 */
package com.callazo.green.common.test.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.test.JUnit3Classes;
import com.callazo.green.common.test.collector.CoreTestCollector;

import junit.framework.TestCase;
import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the environments as a runner would: getEnvironment, prepare, start, findTests,
 * createTestSuite, run, stop, unprepare. The core (018's core.main.CoreApp, 015's
 * core.tools.AutoBuilder) is not on this module's class path, so the environments that start it
 * end on its absence here; 018_web's EnvironmentRunTest runs them with the core.
 */
class EnvironmentsTest {
    private static File base;
    private ClassLoader contextLoader;

    @BeforeAll
    static void buildProduct() throws Exception {
        // build returns at once after its first run in this JVM, so the tree is made only once.
        base = ProductTree.build();
    }

    @BeforeEach
    void keepContextLoader() {
        contextLoader = Thread.currentThread().getContextClassLoader();
        // As at the host's first start: no loader from the web UI yet.
        BaseCoreEnvironment.setWebuiClassLoader(null);
    }

    @AfterEach
    void restoreContextLoader() {
        Thread.currentThread().setContextClassLoader(contextLoader);
    }

    /**
     * Nested classes come out with '$', as in sample.Outer$Test.testNested.
     */
    private static Set<String> names(List<Method> tests) {
        Set<String> names = new TreeSet<String>();
        for (Method m : tests)
            names.add(m.getDeclaringClass().getName() + "." + m.getName());
        return names;
    }

    @Test
    void toolEnvironmentCollectsBuildsAndRunsItsSuiteIntoTheTestLog() throws Exception {
        // Kept to check that running the suite leaves System.out as it was, while the run's output
        // goes to the test log.
        PrintStream out = System.out;
        Environment env = EnvironmentManager.getEnvironment("LogicBuilderTest");
        assertTrue(env.autoPrepare());
        env.prepare();
        env.start();
        List<Method> tests = env.findTests();
        TestSuite suite = env.createTestSuite(tests);
        TestResult result = new TestResult();
        suite.run(result);
        env.stop();
        env.unprepare();

        // Helper has no test methods and does not extend TestCase, so it is not collected.
        assertEquals(Set.of("tool.ZTestLogic.testAdds", "tool.ZTestLogic.testBroken"), names(tests));
        assertEquals(2, result.runCount());
        // testBroken asserts that 5 equals 2 + 2, so it is the single failure and counts as a
        // failure, not an error.
        assertEquals(1, result.failureCount());
        assertEquals("testBroken", ((TestCase) ((TestFailure) result.failures().nextElement()).failedTest()).getName());
        assertSame(out, System.out);
        // The log name is the environment name lower-cased, an underscore, then getCompName.
        String log = Files.readString(new File(base, "logs/tests/logicbuildertest_" + env.getCompName() + ".log").toPath());
        assertTrue(log.startsWith("Starting unit test \"logicbuildertest\""), log);
        assertTrue(log.contains("tool.ZTestLogic"), log);
        assertTrue(log.contains("Finished unit test \"logicbuildertest\""), log);
    }

    @Test
    void coreCollectorKeepsTheEnvironmentsTestsAndRunsThemInTheCoreLoader() throws Exception {
        // This environment does not ask to be auto-prepared, so the test starts it directly
        // without prepare.
        Environment env = EnvironmentManager.getEnvironment("functional-tests");
        assertFalse(env.autoPrepare());
        env.start();
        List<Method> tests = env.findTests();
        TestSuite suite = env.createTestSuite(tests);
        TestResult result = new TestResult();
        suite.run(result);

        // ZTestFunctional declares "Functional-Tests" and is still collected, so the name match
        // ignores case. ZTestNeedsDevice names the environment but lists a TEST_RESOURCES entry,
        // so it is left out. ZTestUnit names unittest instead.
        assertEquals(Set.of("sample.ZTestFunctional.testFails", "sample.ZTestFunctional.testLoader", "sample.Outer$Test.testNested"), names(tests));
        // testFails calls fail, which gives the one failure; the other two tests pass.
        assertEquals(3, result.runCount());
        assertEquals(1, result.failureCount());
        assertEquals(0, result.errorCount());
        // The suite holds the classes again, loaded by the loader the environment started.
        Class<?> runClass = suite.testAt(0).getClass();
        assertEquals(tests.get(0).getDeclaringClass().getName(), runClass.getName());
        // The name is the same but the Class object differs, so the suite loaded the class anew
        // instead of reusing the collected one.
        assertNotSame(tests.get(0).getDeclaringClass(), runClass);
        assertSame(Thread.currentThread().getContextClassLoader(), runClass.getClassLoader());
    }

    @Test
    void coreCollectorSkipsAnAbstractTestBaseWithoutTests() throws Exception {
        File classes = new File(base, "bin/classes/abstractbase");
        JUnit3Classes.compile(classes,
                "sample.ZTestBase",
                "package sample; public abstract class ZTestBase extends junit.framework.TestCase {"
                + " public static final String TEST_ENV = \"unittest\"; }",
                "sample.ZTestChild",
                "package sample; public class ZTestChild extends ZTestBase { public void testChild() { } }");
        // The parent loader supplies junit.framework.TestCase, which the compiled classes extend.
        ClassLoader loader = new URLClassLoader(new URL[]{classes.toURI().toURL()}, getClass().getClassLoader());

        List<Method> tests = new CoreTestCollector("unittest", loader, new File[]{classes}).collectTests();

        // ZTestBase has TEST_ENV but is abstract and has no test methods, so it is skipped.
        // ZTestChild declares no TEST_ENV of its own and is still collected through the inherited
        // field.
        assertEquals(Set.of("sample.ZTestChild.testChild"), names(tests));
    }

    @Test
    void coreEnvironmentPreparesASystemDirectoryWithoutItsDatabaseSettings() throws Exception {
        Environment env = EnvironmentManager.getEnvironment("unittest");
        // The unit test system holds its library file, but no build has written db.properties yet.
        File system = new File(CJProduct.getWebrootDir(), "testsystem");
        system.mkdirs();
        Files.writeString(new File(system, "autobuilder.structure").toPath(), "/trees/geographic=\n");
        try {
            // autoPrepare is true while the system directory lacks db.properties, and false once
            // that file exists.
            assertTrue(env.autoPrepare());
            Files.writeString(new File(system, "db.properties").toPath(), "name=access\n");
            assertFalse(env.autoPrepare());
        } finally {
            // Deleted in finally so that later tests never see a testsystem directory.
            CJFileUtils.delete(system);
        }
    }

    @Test
    void coreEnvironmentFindsItsTestsButCannotStartWithoutTheCore() throws Exception {
        Environment env = EnvironmentManager.getEnvironment("unittest");

        // Collecting works before start and needs no core.
        assertEquals(Set.of("sample.ZTestUnit.testUnit"), names(env.findTests()));
        // The exception message is the missing core class name, and a failed start leaves the
        // environment not started.
        ClassNotFoundException e = assertThrows(ClassNotFoundException.class, env::start);
        assertEquals("com.callazo.green.core.main.CoreApp", e.getMessage());
        assertFalse(env.isStarted());
    }

    @Test
    void coreEnvironmentCannotBuildItsSystemWithoutTheCore() throws Exception {
        Environment env = EnvironmentManager.getEnvironment("unittestmutable");
        assertTrue(env.autoPrepare());
        try {
            // prepare needs the core to build the system. unprepare runs in finally so it undoes
            // whatever the failed prepare left behind.
            ClassNotFoundException e = assertThrows(ClassNotFoundException.class, env::prepare);
            assertEquals("com.callazo.green.core.main.CoreApp", e.getMessage());
        } finally {
            env.unprepare();
        }
    }

    @Test
    void commTestDownloadsThroughTheCoreLoaderAndReportsTheDownloadsOwnFailure() throws Exception {
        // Cleared first, so the property can only come from this start.
        System.clearProperty("test.autodownload.ran");
        Environment env = EnvironmentManager.getEnvironment("commtest");

        // The AutoDownloadTool class that ProductTree compiles into the core classes sets the
        // property and throws. start lets that IOException through with its own message.
        IOException e = assertThrows(IOException.class, env::start);
        assertEquals("no controller to download to", e.getMessage());
        assertEquals("true", System.getProperty("test.autodownload.ran"));
        assertFalse(env.isStarted());
    }
}
