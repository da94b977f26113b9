package com.callazo.green.common.test.collector;

import com.callazo.green.common.FileHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Finds JUnit 3 TestCase classes under each class root. A class is kept only when its public
 * static final TEST_ENV equals this collector's environment name, ignoring case, and its
 * TEST_RESOURCES is absent or empty.
 */
public class CoreTestCollector implements Collector {
	/**
	 * Test class file name patterns: top-level ZTest classes, nested classes named Test, and
	 * nested classes whose names start with ZTest.
	 */
	private static String[] TEST_PATTERNS = {"ZTest[^$]*\\.class","\\p{Alnum}+\\${1}Test\\.class","\\p{Alnum}+\\${1}ZTest+\\p{Alnum}+\\.class"};
	private String testEnv;
	private ClassLoader testClassLoader;
	private File[] testPaths;

	public String getName() {
		return testEnv;
	}

	public CoreTestCollector(String testEnv, ClassLoader testClassLoader, File[] testPaths) {
		this.testEnv = testEnv;
		this.testClassLoader = testClassLoader;
		this.testPaths = testPaths;
	}

	/**
	 * Collects all test methods
	 *
	 * @return A List of test Methods
	 * @throws Exception
	 */
	public List<Method> collectTests() throws Exception {
		// Running set
		List<Method> testCollection = new ArrayList<Method>();

		// Collect Tests within each Path
		for (File path : testPaths) {
			collectTestsInPath(path, testCollection);
		}

		// Check if any tests were found
		if (testCollection.size() == 0) {
			System.out.println("Tests not found.");
		}
		return testCollection;
	}

	private void collectTestsInPath(File startFile, List<Method> testCollection) throws Exception {
		Class<? extends TestCase> c;
		TestSuite testSuite;
		Method m;
		TestCase tc;
		// The root path's length is cut from each file path to get the class name, so every root
		// must be a class output directory.
		int rootFileSize = startFile.getCanonicalPath().length();
		// For each configuration of patterns to match file/class names
		for (String p : TEST_PATTERNS) {
			// Collect matching files
			List<File> files = FileHelper.findFiles(startFile, p, true);
			for (File file : files) {
				c = findClass(file, rootFileSize);
				if (c != null) {
					testSuite = new TestSuite(c);
					Enumeration e = testSuite.tests();
					while (e.hasMoreElements()) {
						Object testObj = e.nextElement();
						if (c.isInstance(testObj)) {
							tc = (TestCase) testObj;
							// getMethod sees only public methods, while SimpleTestCollector uses
							// getDeclaredMethod.
							m = c.getMethod(tc.getName()); // todo: what about inherited tests in other packages?
							testCollection.add(m);
						}
					}
					System.out.println(c.getName());
				}
			}
		}
	}

	private Class<? extends TestCase> findClass(File file, int startFileSize) throws Exception {
		// Example: root /bin/classes/core (17 chars) and file /bin/classes/core/a/b/ZTestX.class
		// give "a.b.ZTestX". The +1 skips the separator after the root, and lastIndexOf drops
		// ".class".
		String tmpPath = file.getCanonicalPath().replace(File.separatorChar, '.');
		String className = tmpPath.substring(startFileSize + 1, tmpPath.lastIndexOf('.'));

		try {
			// Loading with initialization runs static initializers. A NoClassDefFoundError from a
			// missing dependency skips the class and does not stop collection.
			Class theClass = Class.forName(className, true, testClassLoader);

			if (!TestCase.class.isAssignableFrom(theClass))
				return null;

			// If this test is not for the current environment, don't return it
			if (!isEnvironmentName(theClass, testEnv))
				return null;

			return theClass;
		} catch (NoClassDefFoundError e) {
			return null;
		}
	}

	/**
	 * Any reflection failure returns false, including a TEST_ENV that is null or not accessible.
	 */
	private boolean isEnvironmentName(Class theClass, String envToCheck) throws Exception {
		try {
			Field envNameField = theClass.getField("TEST_ENV");
			final int EXPECTED_MODIFIERS = Modifier.STATIC | Modifier.PUBLIC | Modifier.FINAL;
			if ((envNameField.getModifiers() & EXPECTED_MODIFIERS) != EXPECTED_MODIFIERS || envNameField.getType() != String.class
					|| !((String) envNameField.get(theClass)).equalsIgnoreCase(envToCheck)) {
				return false;
			}

			// getDeclaredField, unlike getField above, does not see a TEST_RESOURCES declared in a
			// superclass.
			try {
				// If there are test resources then this can't be run in envToCheck
				envNameField = theClass.getDeclaredField("TEST_RESOURCES");
				// The type test checks only the array's component type, so any String[] passes.
				if ((envNameField.getModifiers() & EXPECTED_MODIFIERS) != EXPECTED_MODIFIERS || envNameField.getType().getComponentType() != String.class) // not a public static final String[]
					return false;

				String[] resources = (String[]) envNameField.get(theClass);
				if (resources.length == 0)
					return true;
				else
					return false;
			} catch (NoSuchFieldException e) {
				return true;  //If it doesn't have test resources thats ok!
			}
		} catch (Exception e) {
			return false;
		}
	}
}
