/*
 * Holds the lifecycle shared by all environments. prepare tees console output into a per-test log
 * file through IOStreamTap, and unprepare closes that tap. start and stop only flip the started
 * flag that isStarted reports. createTestSuite turns found methods into JUnit test cases.
 * unprepare must follow prepare, because ioTap is only set there.
 */
package com.callazo.green.common.test.environment;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.IOStreamTap;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public abstract class BaseEnvironment implements Environment
{
    private IOStreamTap ioTap;
    private boolean started;
    
    protected String getLogFileName() throws Exception
    {
        // The default log name is the test name and lower-case host name, for example
        // unittest_myhost.
        return getTestName()+"_"+getCompName();
    }

   
    public void prepare() throws Exception
    {
        ioTap = IOStreamTap.getInstance();
        // The path is under the logs directory, such as tests/unittest_myhost.log; FileWriter
        // truncates an existing log.
        File logFile = new File(CJProduct.getLogsDir(), "tests/" + getLogFileName() + ".log");
        if (!logFile.getParentFile().exists())
        {
            logFile.getParentFile().mkdirs();
        }
        ioTap.addOutTap(new FileWriter(logFile));
        System.out.println("Starting unit test \""+getTestName()+"\" at " + new Date());
    }
    
    public boolean autoPrepare()
    {
        return true;
    }

    public boolean isStarted()
    {
        return started;
    }
   
    public void start() throws Exception
    {
        started = true;
    }
    
    public void stop() throws Exception
    {
        started = false;
    }

  
    public void unprepare() throws Exception
    {
        System.out.println("Finished unit test \""+getTestName()+"\" at " + new Date());
        ioTap.destroy();
        // A later unprepare needs a new prepare first.
        ioTap =  null;
    }
   
    public TestSuite createTestSuite(List<Method> tests) {
        final TestSuite suite = new TestSuite();
        for (Method testMethod : tests) {
            try {
                final TestCase testCase = createTestCase(testMethod.getDeclaringClass(), testMethod.getName());
                if (testCase != null) {
                    suite.addTest(testCase);
                }
            } catch (Throwable e) {
                System.err.println("Error creating test suite for " + testMethod.getDeclaringClass().getName() + '.' + testMethod.getName());
                e.printStackTrace();
                throw new RuntimeException("Error creating test suite", e);
            }
        }
        return suite;
    }

    /**
     * A full TestSuite is built for the class, creating one TestCase per test method, and the
     * first whose name matches is returned. null means no match.
     */
    protected TestCase createTestCase(Class testClass, String testMethod) {
        final TestSuite suite = new TestSuite(testClass);

        final Enumeration e = suite.tests();
        while (e.hasMoreElements()) {
            final Test t = (Test) e.nextElement();
            if (t instanceof TestCase) {
                if (((TestCase) t).getName().equals(testMethod)) {
                    return (TestCase) t;
                }
            }
        }
        return null;
    }
    
    public String getCompName() throws Exception
    {
        // Lower-cased so log names do not vary with host name case.
        return InetAddress.getLocalHost().getHostName().toLowerCase();
    }

    public String getDatabaseName() {
        // Environments without a database report this; BaseCoreEnvironment overrides it.
        return "na";
    }

    @Override
    public String toString()
    {
        return getTestName();
    }
}
