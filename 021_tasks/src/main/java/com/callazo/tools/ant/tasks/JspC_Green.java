/*
 * Ant task that finds files under the uriroot directory with the task's include/exclude patterns
 * and compiles them one at a time through a single Jasper JspC instance. Option setters forward to
 * that shared compiler, so they must be applied before execute runs; classpath elements gather in
 * a lazily created Path. Each file's outcome is logged, and failOnError decides whether the first
 * failure aborts the build.
 */
package com.callazo.tools.ant.tasks;

import java.io.File;

import org.apache.jasper.JspC;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

public class JspC_Green extends MatchingTask {

    /**
     * One instance serves every file, keeping all options set through this task's setters between
     * runs.
     */
    JspC compiler = new JspC() {
        public void setJspFiles(String jspFiles) {
            pages.clear();          //drop previously set pages so each run compiles only the given file
            super.setJspFiles(jspFiles);
        }
    };

    File webrootDir;
    private Path classpath;


    public JspC_Green() {
    }

    /**
     * When false, a failed file is only logged and the loop goes on to the next one.
     */
    boolean failOnError = false;

    public void execute() throws BuildException {
        if (webrootDir == null) throw new BuildException("Must set the uriroot directory when compiling jsp files.");

        // These JVM-wide properties relax Jasper's parser checks on quotes and whitespace before
        // any file is parsed.
        System.setProperty("org.apache.jasper.compiler.Parser.STRICT_QUOTE_ESCAPING", "false");
        System.setProperty("org.apache.jasper.compiler.Parser.STRICT_WHITESPACE", "false");

        DirectoryScanner scanner = getDirectoryScanner(webrootDir);
        String files[] = scanner.getIncludedFiles();
        if(files == null || files.length == 0)
            log("No jsp files found", Project.MSG_INFO);
        else
            compileFilesLogged(files);
    }

    private void compileFilesLogged(String[] files) {
        compiler.setClassPath(classpath.toString());
        // Makes JspC throw on errors so the catch below sees each failure and applies the task's
        // own failOnError.
        compiler.setFailOnError(true);
        for(int i = 0; i < files.length; ++i) {
            try {
                compiler.setJspFiles(files[i]);
                compiler.execute();
                log("Compiled " + files[i], Project.MSG_INFO);
            } catch (Exception e) {
                log("Failed to compile " + files[i] + ": " + e.getMessage(), e, Project.MSG_ERR);
                if (failOnError) throw new BuildException("Failed to build " + files[i], e);
            }
        }
    }

    public void setFailOnError(boolean fail) {
        failOnError = fail;
    }

    // OPTIONS

    public void setValidateXml(boolean validate) {
        compiler.setValidateXml(validate);
    }

    public void setCompile(boolean compile) {
        compiler.setCompile(compile);
    }

    /**
     * The same value roots both the scan in execute and JspC's page lookup.
     */
    public void setUriRoot(String uri) {
        webrootDir = new File(uri);
        compiler.setUriroot(uri);
    }

    public void setOutputDir(String output) {
        compiler.setOutputDir(output);
    }

    public void setCompilerTargetVM(String vm) {
        compiler.setCompilerTargetVM(vm);
    }

    public void setCompilerSourceVM(String vm) {
        compiler.setCompilerSourceVM(vm);
    }


    public Path createClasspath() {
        if (classpath == null) {
            classpath = new Path(getProject());
        }
        // Each call adds a new nested element to the one shared Path, which setClasspathRef then
        // points at a reference.
        return this.classpath.createPath();
    }

    public void setClasspathRef(Reference r) {
        createClasspath().setRefid(r);
    }

}
