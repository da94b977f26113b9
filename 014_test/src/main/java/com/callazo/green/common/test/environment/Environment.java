/*
 * Lifecycle contract for a test environment. autoPrepare tells whether prepare is needed; then
 * come start, findTests, createTestSuite, stop and unprepare. getTestName is the key used to look
 * an environment up.
 */
package com.callazo.green.common.test.environment;

import java.lang.reflect.Method;
import java.util.List;

import junit.framework.TestSuite;

public interface Environment {
    public boolean autoPrepare();
    public void prepare() throws Exception;
    public void unprepare() throws Exception;
    public boolean isStarted();
    public void start() throws Exception;
    public void stop() throws Exception;
    public List<Method> findTests() throws Exception;
    public TestSuite createTestSuite(List<Method> tests);
    public String getTestName();
    public String getCompName() throws Exception;
    public String getDatabaseName();
}
