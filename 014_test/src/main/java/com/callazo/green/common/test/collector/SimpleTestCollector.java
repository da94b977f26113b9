/*
 * Finds JUnit 3 test methods in compiled classes under one directory. Each of TEST_PATTERNS is
 * handed to FileHelper.findFiles. Every file found becomes a class name taken from its path
 * relative to the directory. The class is loaded through testClassLoader and kept only when it
 * extends TestCase. A TestSuite built from that class yields test names, which are resolved to
 * methods declared by the class itself. No TEST_ENV filter is applied, and finding nothing is
 * treated as an error.
 */
package com.callazo.green.common.test.collector;

import com.callazo.green.common.FileHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class SimpleTestCollector implements Collector
{
    /**
     * The patterns are searched one after another, so the result is grouped by pattern first and
     * then by the file order findFiles returns.
     */
    private static String[] TEST_PATTERNS = {"ZTest[^$]*\\.class","\\p{Alnum}+\\${1}Test\\.class","\\p{Alnum}+\\${1}ZTest+\\p{Alnum}+\\.class"};
    private String testPath;
    private ClassLoader testClassLoader;

    public SimpleTestCollector(String testPath) throws Exception
    {
        // The start directory is the loader's only URL, so every class name must be relative to
        // it; anything else is delegated to the system class loader as parent.
        testClassLoader = new URLClassLoader(new URL[]{new File(testPath).toURI().toURL()});
        this.testPath = testPath;
    }

    public SimpleTestCollector(String testPath, ClassLoader testClassLoader) throws Exception
    {
        this.testClassLoader = testClassLoader;
        this.testPath = testPath;
    }


    /**
     * Collects all test methods
     * @return A List of test Methods
     * @throws Exception
     */
    public List<Method> collectTests() throws Exception
    {
        List<Method> testCollection = new ArrayList<Method>();
        collectTestsInPath(testPath, testCollection);
        // An empty result throws here, so callers never receive an empty list.
        if (testCollection.size() == 0)
        {
            throw new Exception(testPath + " is not a valid starting point");
        }
        return testCollection;
    }

    private void collectTestsInPath(String path, List<Method> testCollection) throws Exception
    {
        File startFile = new File(path);
        Class<? extends TestCase> c;
        TestSuite testSuite;
        Method m;
        TestCase tc;
        // The length of the canonical root lets findClass cut the root and the separator after it
        // off each file path.
        int rootFileSize = startFile.getCanonicalPath().length();
        // For each configuration of patterns to match file/class names
        for (String p : TEST_PATTERNS)
        {
            // Collect matching files
            List<File> files = FileHelper.findFiles(startFile, p, true);
            for (File file : files)
            {
                c = findClass(file, rootFileSize);
                if (c != null)
                {
                    try
                    {
                        // JUnit builds one TestCase per test method of c; each one is mapped back
                        // to a Method by its name.
                        testSuite = new TestSuite(c);
                        Enumeration e = testSuite.tests();
                        while (e.hasMoreElements())
                        {
                            Object testObj = e.nextElement();
                            if (testObj instanceof TestCase)
                            {
                                tc = (TestCase)testObj;
                                m = c.getDeclaredMethod(tc.getName()); // Gets declared test methods, including those that are non-public
                                testCollection.add(m);
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        // Any Throwable stops the scan of this class only; methods already added
                        // for it stay in the list. One example is a NoSuchMethodException for a
                        // test method that c inherits rather than declares.
                        System.out.println("Error finding tests for "+c.getName());
                        e.printStackTrace();
                    }
                    // Printed whether or not an error was reported above.
                    System.out.println(c.getName());
                }
            }
        }
    }

    private Class<? extends TestCase> findClass(File file, int startFileSize) throws Exception
    {
        String tmpPath = file.getCanonicalPath().replace(File.separatorChar, '.');
        // Example: root /b/classes (10 chars) and file /b/classes/p/ZTestX.class become
        // .b.classes.p.ZTestX.class; substring(11, last dot) gives p.ZTestX. The file must lie
        // under the root for this cut to be right.
        String className = tmpPath.substring(startFileSize+1, tmpPath.lastIndexOf('.'));

        try
        {
            // Passing true initializes the class, so its static initializers run now. A
            // NoClassDefFoundError skips the file, but a ClassNotFoundException propagates to the
            // caller.
            Class theClass = Class.forName(className, true, testClassLoader);
            if (!TestCase.class.isAssignableFrom(theClass))
                return null;
            return theClass;
        }
        catch (NoClassDefFoundError e)
        {
            return null;
        }
    }
}
