/*
 * Writes a sample library, saves a program of three blocks joined by one wire to a temporary
 * folder, reopens it through the test creator and asks the test generator service for setup code.
 * That code is wrapped in a static build method of a Generated class, compiled in process with the
 * system Java compiler, loaded from the temporary folder and run against a fresh program from the
 * same creator. The rebuilt logic list is then compared with the saved one and its blocks and
 * wires are counted.
 */
package com.callazo.logicbuilder.foundation.test;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.TestGeneratorService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import java.awt.Point;
import java.io.File;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The unit test setup code the logic builder generates for a saved program of three blocks and a
 * wire, compiled and run against the test fixture, builds the same program again.
 */
class TestFoundationCreatorTest {
    @TempDir
    File folder;

    @Test
    void generatedSetupCodeRebuildsTheProgram() throws Exception {
        LibraryFiles.writeLibrary("math.mbs", LibraryFiles.sampleLibrary());
        File file = new File(folder, "three blocks.equipment");
        HeadlessHost.saveThreeBlocksAndAWire(file, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN);
        // Must come before the creator is constructed and the file is opened, since the library
        // file was only just written.
        TestFoundationCreator.forceLibrarianReinstantiationNextTime();
        TestFoundationCreator creator = new TestFoundationCreator();
        ControlProgram saved = creator.openControlProgram(file);
        // the generated code draws the wire anew and carries no wire names: the saved wire gets the
        // name a wire drawn in the builder gets
        Wire wire = saved.getLogicBlock().getLogicList().getWires().get(0);
        // Clearing the name first lets generateUniqueReferenceName assign a fresh one; the empty
        // list means no other name is taken into account.
        wire.setReferenceName(null);
        AddService.generateUniqueReferenceName(wire, Collections.emptyList());
        String code = new TestGeneratorService(creator.getServiceDirector()).generateCode(saved, false);

        File source = new File(folder, "Generated.java");
        // The imports cover the types the generated statements use, and the body becomes the build
        // method, whose parameters creator and controlProgram are the names those statements are
        // compiled against.
        Files.write(source.toPath(), ("import com.callazo.logicbuilder.foundation.*;\n"
                + "import com.callazo.logicbuilder.foundation.links.Wire;\n"
                + "import com.callazo.logicbuilder.foundation.microblock.Microblock;\n"
                + "import com.callazo.logicbuilder.foundation.test.TestFoundationCreator;\n"
                + "import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;\n"
                + "import java.awt.Point;\n"
                + "public class Generated {\n"
                + "  public static void build(TestFoundationCreator creator, ControlProgram controlProgram) {\n"
                + code + "  }\n}\n").getBytes(StandardCharsets.UTF_8));
        // getSystemJavaCompiler returns null when running on a runtime without a compiler, so this
        // test needs a full JDK.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // The code-source locations of both classes are appended so compilation finds them even
        // when java.class.path does not list where they were loaded from.
        String classPath = System.getProperty("java.class.path") + File.pathSeparator + codeSource(TestFoundationCreator.class)
                + File.pathSeparator + codeSource(EquipmentClassification.class);
        // run returns 0 on success; the generated code is the failure message, so a compile error
        // shows the source that caused it.
        assertEquals(0, compiler.run(null, null, null, "-classpath", classPath, "-d", folder.getPath(), source.getPath()), code);

        ControlProgram rebuilt = creator.createTestControlProgram("rebuilt");
        // The test's class loader is the parent, so Generated sees the same TestFoundationCreator
        // and ControlProgram classes as the arguments passed in, and try-with-resources closes the
        // loader afterwards.
        try (URLClassLoader loader = new URLClassLoader(new java.net.URL[]{folder.toURI().toURL()}, getClass().getClassLoader())) {
            // build is static, so invoke takes null as its receiver.
            loader.loadClass("Generated").getMethod("build", TestFoundationCreator.class, ControlProgram.class).invoke(null, creator, rebuilt);
        }
        // a mismatch fails through the creator (reportMismatch)
        Utility.compareLogicLists(saved.getLogicBlock().getLogicList(), rebuilt.getLogicBlock().getLogicList(), new Point(0, 0), creator);
        // The three saved blocks and one wire must come back, beyond the creator reporting no
        // mismatch.
        assertEquals(3, rebuilt.getLogicBlock().getLogicList().getMicroblocks().size());
        assertEquals(1, rebuilt.getLogicBlock().getLogicList().getWires().size());
    }

    private static String codeSource(Class<?> type) throws Exception {
        // Going through toURI decodes escaped characters such as spaces in the location URL before
        // it becomes a file path.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
