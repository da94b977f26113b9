package com.callazo.green.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A log file of one part of the server in its own directory of the logs directory (web/web.log,
 * trends/trends.log...), appended to. Each line written with println starts with the time.
 */
public class FileLogger extends Writer {
    public static final String WEB = "web";
    public static final String TRENDS = "trends";
    public static final String LINE_SEPARATOR = System.lineSeparator();

    private static final Map<String, FileLogger> loggers = new HashMap<String, FileLogger>();

    private final File file;

    private FileLogger(File file) {
        this.file = file;
    }

    /** The logger of the given name; its directory of the logs directory is made when it is missing. */
    public static synchronized FileLogger getLogger(String name) throws IOException {
        FileLogger logger = loggers.get(name);
        if (logger == null) {
            File dir = new File(CJProductDirectories.getLogsDir(), name);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create directory " + dir);
            logger = new FileLogger(new File(dir, name + ".log"));
            loggers.put(name, logger);
        }
        return logger;
    }

    public void print(String text) throws IOException {
        write(text);
    }

    /** Writes a line that starts with the time. */
    public void println(String text) throws IOException {
        write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text + LINE_SEPARATOR);
    }

    @Override
    public synchronized void write(char[] buffer, int offset, int length) throws IOException {
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(buffer, offset, length);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
