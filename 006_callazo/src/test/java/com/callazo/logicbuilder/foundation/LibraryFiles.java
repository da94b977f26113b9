package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.serialize.CompressedArchiveDataOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test input: microblock libraries (*.mbs) written into the library directory, and the
 * multiblock-base.xml of the resources directory.
 */
public final class LibraryFiles {
    /** The path of m$add's gain, whose default the carrier ("express") overrides change. */
    public static final String GAIN_PATH = "DIR[@reference-name='logic-builder']/REAL[@reference-name='gain']";

    private LibraryFiles() {
    }

    /**
     * A library of m$add (two inputs, one output, gain 1.0, 2.0 for carrier, not network visible) and m$pid2ra (level
     * C, ZN only, inputs sp and zone, one output), with a palette.
     */
    public static Map<String, String> sampleLibrary() {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("manifest.xml", "<manifest><definition path='m$add.xml'/><definition path='m$pid2ra.xml'/></manifest>");
        entries.put("m$add.xml", "<microblock-definition name='m$add' display-name-key='add.name' menu-image-key='add' reference-name-prefix='add'>"
                + "<input name='in1'/><input name='in2'/><output name='out1'/>"
                + "<properties><DIR reference-name='logic-builder'><REAL reference-name='gain' value='1.0'/><BOOL reference-name='network_visible' value='false'/></DIR></properties>"
                + "</microblock-definition>");
        entries.put("m$pid2ra.xml", "<microblock-definition name='m$pid2ra' display-name-key='pid.name' menu-image-key='pid' restriction='levelc'>"
                + "<allowed classification='ZN'/><input name='sp'/><input name='zone'/><output name='out'/>"
                + "</microblock-definition>");
        entries.put("override-defaults_express.xml", "<override-defaults><definition name='m$add'>"
                + "<property path=\"" + GAIN_PATH + "\" value='2.0'/></definition></override-defaults>");
        entries.put("palette.xml", "<palettes><palette display-name-key='math' image-key='math'>"
                + "<item definition='m$add'/><item definition='m$pid2ra'/></palette></palettes>");
        entries.put("resources/add.png", "");
        return entries;
    }

    /** Writes the entries as a library of that name in the library directory. */
    public static File writeLibrary(String fileName, Map<String, String> entries) throws IOException {
        Foundation.MICROBLOCK_LIBRARY_DIRECTORY.mkdirs();
        File file = new File(Foundation.MICROBLOCK_LIBRARY_DIRECTORY, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            CompressedArchiveDataOutputter outputter = new CompressedArchiveDataOutputter(out);
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                outputter.writeEntry(entry.getKey(), entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
            outputter.close();
        }
        return file;
    }

    /** Writes bytes that are no compressed archive as a library of that name. */
    public static File writeDamagedLibrary(String fileName) throws IOException {
        Foundation.MICROBLOCK_LIBRARY_DIRECTORY.mkdirs();
        File file = new File(Foundation.MICROBLOCK_LIBRARY_DIRECTORY, fileName);
        Files.write(file.toPath(), "not a library".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Writes the multiblock definition new multiblocks are made from (prefix "mb"), with the
     * secure and ZN-rules-overridden flags of its multiblocks.
     */
    public static void writeMultiblockBase() throws IOException {
        Foundation.RESOURCES_DIRECTORY.mkdirs();
        Files.write(new File(Foundation.RESOURCES_DIRECTORY, "multiblock-base.xml").toPath(),
                ("<multiblock-definition definition-prefix='MB' display-name-key='multiblock.name' menu-image-key='multiblock'"
                        + " minimum-logic-builder-version='6.0' secure='false'><properties><DIR reference-name='logic-builder'>"
                        + "<BOOL reference-name='secure' value='false'/><BOOL reference-name='zn-rules-overridden' value='false'/>"
                        + "</DIR></properties></multiblock-definition>").getBytes(StandardCharsets.UTF_8));
    }

    /** Removes every library of the library directory. */
    public static void clearLibraries() {
        File[] files = Foundation.MICROBLOCK_LIBRARY_DIRECTORY.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
