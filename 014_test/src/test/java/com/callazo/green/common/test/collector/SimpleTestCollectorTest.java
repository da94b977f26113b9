/*
 * Checks SimpleTestCollector on class directories that JUnit3Classes compiles into a temporary
 * root. TestCase classes such as ZTestSample, Outer$Test and Outer$ZTestInner have their test
 * methods collected. Plain, a TestCase with another name, and ZTestNoCase, which does not extend
 * TestCase, are left out. A root holding none of the collected kind makes collectTests throw.
 */
package com.callazo.green.common.test.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.test.JUnit3Classes;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleTestCollectorTest {
    @TempDir
    File root;

    @Test
    void collectsTheTestMethodsOfTopLevelAndNestedTestClasses() throws Exception {
        // The arguments are pairs of class name and source, and each pair becomes one compiled
        // class below the root.
        JUnit3Classes.compile(root,
                "p.ZTestSample",
                "package p; public class ZTestSample extends junit.framework.TestCase {"
                + " public void testA() { } public void testB() { } public void helper() { } }",
                "p.Outer",
                "package p; public class Outer {"
                + " public static class Test extends junit.framework.TestCase { public void testN() { } }"
                + " public static class ZTestInner extends junit.framework.TestCase { public void testI() { } } }",
                "p.Plain",
                "package p; public class Plain extends junit.framework.TestCase { public void testP() { } }",
                "p.ZTestNoCase",
                "package p; public class ZTestNoCase { public void testX() { } }");

        // Collecting into a set of Class.method strings makes the check ignore order and gives a
        // readable failure message. Nested classes appear with '$' as Class.getName gives them.
        Set<String> found = new TreeSet<String>();
        for (Method m : new SimpleTestCollector(root.getPath()).collectTests())
            found.add(m.getDeclaringClass().getName() + "." + m.getName());

        // helper() is not expected, so only the test-named methods of a collected class count.
        assertEquals(Set.of("p.ZTestSample.testA", "p.ZTestSample.testB", "p.Outer$Test.testN", "p.Outer$ZTestInner.testI"), found);
    }

    @Test
    void aRootWithoutTestClassesIsRejected() throws Exception {
        JUnit3Classes.compile(root, "p.Plain",
                "package p; public class Plain extends junit.framework.TestCase { public void testP() { } }");

        // Plain extends TestCase, but that is not enough: the root still counts as having no test
        // classes, and the message names it as a bad starting point.
        Exception e = assertThrows(Exception.class, () -> new SimpleTestCollector(root.getPath()).collectTests());
        assertTrue(e.getMessage().endsWith("is not a valid starting point"), e.getMessage());
    }
}
