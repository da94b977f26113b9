/*
 * Runs the jspc target of example/build.xml through Ant's Project API, with the JUnit temp folder
 * as the "out" property. project() parses the build file and can set failOnError on the second
 * task of the target before it runs. The first test expects the build to compile index.jsp to Java
 * and class files, leave no class for the broken JSP, and still finish. The second test expects
 * failOnError true to raise a BuildException whose message names broken.jsp.
 */
package com.callazo.tools.ant.tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JspC_GreenTest {
    @TempDir File out;

    private Project project(String failOnError) {
        Project p = new Project();
        p.setUserProperty("out", out.getAbsolutePath());
        p.setUserProperty("basedir", new File("example").getAbsolutePath());
        p.init();
        ProjectHelper.configureProject(p, new File("example/build.xml"));
        if (failOnError != null) {
            // The attribute is set on the task's wrapper before execution, so it is applied when
            // Ant configures the task; index 1 means this relies on the order of tasks in the jspc
            // target.
            p.getTargets().get("jspc").getTasks()[1].getRuntimeConfigurableWrapper().setAttribute("failOnError", failOnError);
        }
        return p;
    }

    @Test
    void antBuildPrecompilesEachJspAndGoesOnPastFailures() {
        project(null).executeTarget("jspc");
        assertTrue(new File(out, "org/apache/jsp/index_jsp.java").isFile());
        assertTrue(new File(out, "org/apache/jsp/index_jsp.class").isFile());
        assertFalse(new File(out, "org/apache/jsp/sub/broken_jsp.class").exists());
    }

    @Test
    void failOnErrorStopsTheBuild() {
        BuildException e = assertThrows(BuildException.class, () -> project("true").executeTarget("jspc"));
        assertTrue(e.getMessage().contains("broken.jsp"), e.getMessage());
    }
}
