package com.callazo.green.common.test.environment;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.test.JUnit3Classes;

import java.io.File;

/**
 * Test input: a product base directory (the working directory, target/product, set in the pom)
 * with compiled JUnit 3 test classes below bin/classes. It must exist before BaseCoreEnvironment
 * is loaded, because that class fixes its class loader URLs when it is initialized.
 */
final class ProductTree {
    private static boolean built;

    private ProductTree() {
    }

    static synchronized File build() throws Exception {
        File base = CJProductDirectories.getBaseDir();
        if (!base.getPath().endsWith("target" + File.separator + "product"))
            throw new IllegalStateException("run these tests through Maven: the working directory must be target/product, not " + base);
        if (built)
            return base;
        for (String dir : new String[]{"bin", "webroot", "logs"})
            CJFileUtils.delete(new File(base, dir));
        new File(base, "webroot/WEB-INF/classes").mkdirs();

        // A tool's tests (LogicBuilderTest reads bin/classes/logicbuilder).
        JUnit3Classes.compile(new File(base, "bin/classes/logicbuilder"),
                "tool.ZTestLogic",
                "package tool; public class ZTestLogic extends junit.framework.TestCase {"
                + " public void testAdds() { assertEquals(4, 2 + 2); }"
                + " public void testBroken() { assertEquals(5, 2 + 2); } }",
                "tool.Helper",
                "package tool; public class Helper { }");

        // Core tests: only classes whose TEST_ENV names the environment and that need no resources
        // belong to it.
        JUnit3Classes.compile(new File(base, "bin/classes/core"),
                "sample.ZTestFunctional",
                "package sample; public class ZTestFunctional extends junit.framework.TestCase {"
                + " public static final String TEST_ENV = \"Functional-Tests\";"
                + " public void testLoader() { assertNotNull(getClass().getClassLoader()); }"
                + " public void testFails() { fail(\"expected\"); } }",
                "sample.ZTestNeedsDevice",
                "package sample; public class ZTestNeedsDevice extends junit.framework.TestCase {"
                + " public static final String TEST_ENV = \"functional-tests\";"
                + " public static final String[] TEST_RESOURCES = {\"bacnet-device\"};"
                + " public void testDevice() { } }",
                "sample.ZTestUnit",
                "package sample; public class ZTestUnit extends junit.framework.TestCase {"
                + " public static final String TEST_ENV = \"unittest\";"
                + " public void testUnit() { } }",
                "sample.Outer",
                "package sample; public class Outer {"
                + " public static class Test extends junit.framework.TestCase {"
                + "  public static final String TEST_ENV = \"functional-tests\";"
                + "  public void testNested() { } } }",
                // Test input, not the core: records that the download ran and fails as a download
                // with no controller to reach would.
                "com.callazo.green.core.tools.AutoDownloadTool",
                "package com.callazo.green.core.tools; public class AutoDownloadTool {"
                + " public static void downloadForUnitTest() throws Exception {"
                + "  System.setProperty(\"test.autodownload.ran\", \"true\");"
                + "  throw new java.io.IOException(\"no controller to download to\"); } }");
        built = true;
        return base;
    }
}
