/*
 * Runs tests against a core started by reflection inside its own class loader. prepare opens the
 * log, deletes an old .autolib system directory and builds the system through
 * findTestsClassLoader. start makes a fresh loader without the web classes and calls
 * CoreApp.startForUnitTest, which must lead to setWebuiClassLoader filling the static
 * runTestsClassLoader. findTests scans the core and web class directories with a
 * CoreTestCollector. createTestSuite then reloads each found class by name in runTestsClassLoader,
 * so it needs a successful start first. stop shuts the core down and clears that shared static
 * loader for every subclass.
 */
package com.callazo.green.common.test.environment;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.test.collector.Collector;
import com.callazo.green.common.test.collector.CoreTestCollector;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public abstract class BaseCoreEnvironment extends BaseEnvironment
{
    /**
     * These class directories are added as directory URLs ahead of any jar, and getCollector also
     * scans them for tests.
     */
    private static final File[] classPaths = new File[]{
            new File(CJProduct.getBinDir(),  "classes/comm"        ),
            new File(CJProduct.getBinDir(),  "classes/common"      ),
            new File(CJProduct.getBinDir(),  "classes/config"      ),
            new File(CJProduct.getBinDir(),  "classes/controller"  ),
            new File(CJProduct.getBinDir(),  "classes/core"        ),
            new File(CJProduct.getBinDir(),  "classes/popup"       ),
            new File(CJProduct.getBinDir(),  "classes/wapbuilder"  )
    };

    /**
     * Left out of the loader that start builds, but included in findTestsClassLoader and in the
     * directories scanned for tests.
     */
    private static final File[] webUIClassPaths = new File[]{
            new File(CJProduct.getWebrootDir(),  "WEB-INF/classes"  )
    };

    /**
     * Only .jar files sitting directly in these directories are used; subdirectories are not
     * searched.
     */
    private static final File[] libPaths = new File[]{
            new File(CJProduct.getBinDir(), "lib"        ),
    };

    private static final File[] webUILibPaths = new File[]{
            new File(CJProduct.getWebrootDir(), "WEB-INF/lib"     ),
    };

    protected abstract File getLibraryFile() throws Exception;
    public abstract String getSystemName();
    protected abstract boolean getRunInDesignMode() throws Exception;
    
    /**
     * Resolved against the working directory; with the default database name this is
     * tests/systems/access.properties.
     */
    protected File getDbPropFile() {
        return new File("tests/systems/" + getDatabaseName() + ".properties");
    }

  
    /**
     * Taken from the jester.db system property, defaulting to "access". It feeds the log file name
     * and getDbPropFile.
     */
    public String getDatabaseName() {
        return System.getProperty("jester.db", "access");
    }

    /**
     * Passed to CoreApp.startForUnitTest; subclasses that need to write override this.
     */
    public boolean getDatabaseIsReadOnly() throws Exception {
        return true;
    }

    /**
     * Set as a system property in startImpl before the core starts.
     */
    private static final String CACTUS_PROPERTY = "cactus.contextURL";
    private static final String CACTUS_PROPERTY_VALUE = "http://localhost:80";

    //  This is a classloader pointing at the location of the tests class files
    protected static final ClassLoader findTestsClassLoader = getClassLoader(false);

    // This is set by the JesterServlet after it has successfully configured and loaded the core.
    protected static ClassLoader runTestsClassLoader;

    // Returns a ClassLoader pointing at the binary locations of all core classes and libraries.
    // Classes and libraries inside the webui are left out when excludeWebUi is set.
    private static ClassLoader getClassLoader(boolean excludeWebUi)
    {
        // URLClassLoader searches its URLs in list order after delegating to its parent, the
        // system class loader. A class present in several entries is therefore taken from the
        // earliest one.
        URL[] urls = buildClassloaderURLs(excludeWebUi);
        return new URLClassLoader(urls);
    }

    private static URL[] buildClassloaderURLs(boolean excludeWebUi)
    {
        // The capacity is only a sizing hint; the list grows as jars are added.
        @SuppressWarnings({"ToArrayCallWithZeroLengthArrayArgument"})
        List<URL> urls = new ArrayList<URL>(classPaths.length + libPaths.length);

        // use class paths, not class jars
        for (File classPath : classPaths)
            urls.add(fileToURL(classPath));
        // Web class directories follow the core ones, so a duplicate core class wins.
        if (!excludeWebUi)
        {
            for (File classPath : webUIClassPaths)
                urls.add(fileToURL(classPath));
        }

        // Jar order within a directory follows listFiles, which guarantees no order.
        for (File libPath : libPaths)
            for (File libFile : getFileList(libPath))
                if (libFile.getName().endsWith(".jar"))
                   urls.add(fileToURL(libFile));
        if (!excludeWebUi)
        {
            for (File libPath : webUILibPaths)
                for (File libFile : getFileList(libPath))
                    if (libFile.getName().endsWith(".jar"))
                        urls.add(fileToURL(libFile));
        }
        return urls.toArray(new URL[urls.size()]);
    }

    /**
     * listFiles returns null for a path that is not a directory or cannot be read; an empty array
     * lets callers loop over absent directories without a check.
     */
    private static File[] getFileList(File file)
    {
        File[] files = file.listFiles();
        if (files == null)
        {
            files = new File[0];
        }
        return files;
    }

    private static URL fileToURL(File classPath)
    {
        try
        {
            return classPath.toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds the database name to the base format; for example ccntest_myhost_access.
     */
    protected String getLogFileName() throws Exception
    {
        return getTestName()+"_"+getCompName()+"_"+getDatabaseName();
    }

    public void prepare() throws Exception
    {
        // The log tap is opened first so the deletion and build messages below reach the log file
        // too.
        super.prepare();
        // if autolib, delete existing system dir
        if (getLibraryFile().getName().endsWith(".autolib"))
        {
            File systemDir = new File(CJProduct.getWebrootDir(), getSystemName());
            if (systemDir.exists())
                FileHelper.delete(systemDir);
        }
        System.out.println("Creating system \""+getSystemName()+"\" at " + new Date());
        autobuildSystem();
    }

    public boolean autoPrepare() {
        // The filename match is case-insensitive. A directory that has files but no db.properties
        // still returns true. A plain file at this path lists as empty, so it also returns true.
        File systemFile = new File(CJProduct.getWebrootDir(), getSystemName());
        FilenameFilter dbPropsFilter = new FilenameFilter() {
            public boolean accept(File dir, String name)
            {
                return name.equalsIgnoreCase("db.properties");
            }
        };

        // Preparation is needed when the system directory is missing, empty, or lacks the
        // database properties file.
        File[] dbPropsFiles = systemFile.listFiles(dbPropsFilter);
        return !systemFile.exists() ||
               getFileList(systemFile).length == 0 ||
               dbPropsFiles == null || dbPropsFiles.length == 0;
    }

    public final void start() throws Exception
    {
        try
        {
            // A new loader is built on every start, and web classes are excluded from it.
            ClassLoader rtcl = getClassLoader(true);
            startImpl(rtcl);
        }
        catch (Exception e)
        {
            // stop runs on any failure, including the null check in startImpl, so a half-started
            // core is shut down and runTestsClassLoader cleared before the exception is rethrown.
            stop();
            throw e;
        }
        // Reached only on success, so isStarted stays false after a failed start.
        super.start();
    }

    protected void startImpl(ClassLoader rtcl) throws Exception
    {
        System.setProperty(CACTUS_PROPERTY, CACTUS_PROPERTY_VALUE);
        CJProduct.getProperties().setProperty("element.delaytime","2000000000");
        System.out.println("Starting core at " + new Date());
        // Core code that resolves classes through the context loader then finds them in rtcl.
        Thread.currentThread().setContextClassLoader(rtcl);
        // The argument types must match the static method's signature exactly; the boxed booleans
        // are unboxed by invoke.
        callViaReflection(rtcl, "com.callazo.green.core.main.CoreApp", "startForUnitTest", new Class[]{boolean.class, boolean.class, String.class}, getRunInDesignMode(), getDatabaseIsReadOnly(), getSystemName());

        // By this point, the runTestsClassLoader will have been set via setWebuiClassLoader
        if (runTestsClassLoader == null)
        {
            throw new NullPointerException("Did not get a valid runTestsClassLoader from JesterServlet");
        }
    }

    /**
     * The field is static, so one loader is shared by every environment instance.
     */
    public static void setWebuiClassLoader(ClassLoader webuiClassLoader)
    {
        runTestsClassLoader = webuiClassLoader;
    }

    /**
     * The collector keeps only TestCase subclasses whose public static final String TEST_ENV
     * equals this test name, ignoring case. Classes whose TEST_RESOURCES array is non-empty are
     * excluded.
     */
    public List<Method> findTests() throws Exception {
        return getCollector(getTestName()).collectTests();
    }

    public TestSuite createTestSuite(List<Method> tests) {
        final TestSuite suite = new TestSuite();
        for (Method testMethod : tests) {
            try {
                Class foundClass = testMethod.getDeclaringClass();
                // The found Method belongs to a class from findTestsClassLoader. Reloading it by
                // name binds the test to the running core's classes. With a null loader,
                // Class.forName uses the bootstrap loader and fails, so start must have succeeded.
                Class runClass = Class.forName(foundClass.getName(), true, runTestsClassLoader);
                final TestCase testCase = createTestCase(runClass, testMethod.getName());
                // A name with no matching test in the reloaded class is skipped without notice.
                if (testCase != null) {
                    suite.addTest(testCase);
                }
            } catch (Throwable e) {
                System.err.println("Error creating test suite for " + testMethod.getDeclaringClass().getName() + '.' + testMethod.getName());
                e.printStackTrace();
                // One failure aborts the whole suite rather than dropping that test.
                throw new RuntimeException("Error creating test suite", e);
            }
        }
        return suite;
    }

    public static Collector getCollector(String testName) throws Exception
    {
        // Only class directories are scanned, never the jars.
        List<File> classPathFiles = new ArrayList<File>();
        classPathFiles.addAll(Arrays.asList(classPaths));
        classPathFiles.addAll(Arrays.asList(webUIClassPaths));

        File[] array = classPathFiles.toArray(new File[classPathFiles.size()]);
        return new CoreTestCollector(testName, findTestsClassLoader, array);
    }

    public void stop() throws Exception
    {
        System.out.println("Stopping core at " + new Date());
        // Stops the core through the loader the tests ran in. Clearing it afterwards means a later
        // start must receive a new one from JesterServlet. Without one no core was started in it.
        if (runTestsClassLoader != null)
            callViaReflection(runTestsClassLoader, "com.callazo.green.core.main.CoreApp", "stop", null);
        // Cleared even when the field was already null, so a restart always waits for a new
        // loader.
        runTestsClassLoader = null;
        super.stop();
    }

    private void autobuildSystem() throws Exception
    {
        // This runs through the test-finding loader because the core has not started yet;
        // initCJProduct is called before AutoBuilder uses the product.
        callViaReflection(findTestsClassLoader, "com.callazo.green.core.main.CoreApp", "initCJProduct", null);

        callViaReflection(findTestsClassLoader, "com.callazo.green.core.tools.AutoBuilder", "createSystemForUnitTest",
                                new Class[]{String.class, File.class, String.class, File.class, LongOperationInteractionInterface.class},
                                getSystemName(), getLibraryFile(), getDatabaseName(), getDbPropFile(), new LongOperationInteractionInterface()
                {
                    // Progress is shown as one dot per completed step, "Done" at the end, and the
                    // build is never cancelled.
                    public void addSteps(int numberOfSteps)
                    {

                    }

                    public void stepComplete()
                    {
                        System.out.print(".");
                    }

                    public void endingOperation()
                    {
                        System.out.println("Done");
                    }

                    public boolean hasCancelled()
                    {
                        return false;
                    }

                    public void operationHasBeenCanceled()
                    {
                    }
                });


    }

    /**
     * Only public static methods can be called, since invoke gets a null target. A null argTypes
     * means a method with no parameters. A cause that is an Exception is unwrapped and rethrown;
     * an Error cause leaves the InvocationTargetException as thrown. Lookup and access failures
     * propagate unchanged.
     */
    protected static void callViaReflection(ClassLoader cl, String className, String methodName, Class[] argTypes, Object... args) throws Exception
    {
        Class<?> theClass;
        Method theMethod;
        try
        {
            theClass = Class.forName(className, true, cl);
            theMethod = theClass.getMethod(methodName, argTypes);
            theMethod.invoke(null, args);
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof Exception)
                throw (Exception) e.getCause();
            else
                throw e;
        }
    }

}
