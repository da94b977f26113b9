package com.callazo.green.core.main;

import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;

import junit.framework.TestCase;

/**
 * Test input for EnvironmentRunTest, not run by Maven itself: a JUnit 3 test of the environment
 * "bbmdtest", run by the test runner against the core started on the system built from
 * tests/systems/bbmdtest.autolib.
 */
public class ZTestBuiltSystem extends TestCase {
    public static final String TEST_ENV = "bbmdtest";

    public void testTheCoreRunsOnTheBuiltSystem() {
        assertEquals("1600", CoreDatabaseServer.getNodeValue("/trees/network/lab/~networknumber"));
        assertEquals("bbmdtest", CoreProduct.getSystemDir().getName());
        assertTrue(new File(CoreProduct.getSystemDir(), "db.properties").isFile());
        assertTrue(CoreApp.isInDesignMode());
    }
}
