package com.callazo.green.common.test;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import junit.framework.TestCase;

/**
 * Test input: compiles JUnit 3 classes given as source text into a class directory, the way a
 * product build leaves them below bin/classes/NAME.
 */
public final class JUnit3Classes {
    private JUnit3Classes() {
    }

    /** Each source is one top-level class; its file name is taken from the given class name. */
    public static void compile(File classDir, String... classNamesAndSources) throws Exception {
        classDir.mkdirs();
        List<SimpleJavaFileObject> units = new ArrayList<SimpleJavaFileObject>();
        for (int i = 0; i < classNamesAndSources.length; i += 2) {
            final String source = classNamesAndSources[i + 1];
            units.add(new SimpleJavaFileObject(URI.create("string:///" + classNamesAndSources[i].replace('.', '/') + ".java"), SimpleJavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source;
                }
            });
        }
        String junitJar = new File(TestCase.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        boolean ok = javac.getTask(null, null, null, Arrays.asList("-d", classDir.getPath(), "-cp", junitJar, "-proc:none", "-nowarn"), null, units).call();
        if (!ok)
            throw new IllegalStateException("test input did not compile");
    }
}
