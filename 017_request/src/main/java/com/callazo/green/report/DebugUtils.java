package com.callazo.green.report;

import com.callazo.green.common.CJProduct;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

/**
 * Copies of what report runs send and get, for finding faults in report definitions: when the
 * system property {@value #DEBUG_DIR_PROPERTY} names a directory, the queries, the results and
 * the meta information of the runs are written there (query.xml, result.xml, meta.xml, one after
 * the other while the server runs); without it there are none.
 */
public class DebugUtils {
    public static final String DEBUG_DIR_PROPERTY = "callazo.green.report.debugdir";

    public enum OutputType {
        QUERY, RESULT, META
    }

    private static final Map<OutputType, Writer> writers = new EnumMap<OutputType, Writer>(OutputType.class);

    private DebugUtils() {
    }

    /** The writer of that kind of output for the current run; null when there is no debug directory. */
    public static synchronized Writer getDebugOutputWriter(OutputType type) {
        String dir = System.getProperty(DEBUG_DIR_PROPERTY);
        if (dir == null || dir.trim().isEmpty())
            return null;
        Writer writer = writers.get(type);
        if (writer == null) {
            File file = new File(dir.trim(), type.name().toLowerCase() + ".xml");
            try {
                Files.createDirectories(file.getParentFile().toPath());
                writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                CJProduct.logFault("Cannot write report debug output " + file, e);
                return null;
            }
            writers.put(type, writer);
        }
        return writer;
    }
}
