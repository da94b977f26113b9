package com.callazo.green.core.tools;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Builds a system from a library file, for a test run (the test environments call it through
 * their class loader before they start the core). A library file holds the system's trees in the
 * node store's own format (path=value, as in data/nodes.properties); the built system is its
 * directory below the webroot, with system.properties (its name) and db.properties (the database
 * the run was asked for: the settings of the database properties file, when there is one, and
 * its name), and the node store's trees (/trees) replaced by the library's.
 */
public class AutoBuilder {
    private static final String TREES = "/trees";

    private AutoBuilder() {
    }

    /**
     * @param systemName    the system's directory below the webroot
     * @param libraryFile   the library file the trees are read from
     * @param databaseName  the name of the database the tests run against
     * @param dbPropFile    that database's settings; it may be missing
     * @param progress      told of the three steps (system directory, database settings, trees);
     *                      a cancel between steps leaves the build unfinished
     * @throws IOException when the library file cannot be read or the system cannot be written
     */
    public static void createSystemForUnitTest(String systemName, File libraryFile, String databaseName, File dbPropFile,
                                               LongOperationInteractionInterface progress) throws IOException {
        if (!libraryFile.isFile())
            throw new IOException("No library file " + libraryFile.getAbsolutePath());
        progress.addSteps(3);

        File systemDir = new File(CJProductDirectories.getWebrootDir(), systemName);
        if (!systemDir.isDirectory() && !systemDir.mkdirs())
            throw new IOException("Cannot create " + systemDir);
        Properties system = new Properties();
        system.setProperty("name", systemName);
        store(system, new File(systemDir, "system.properties"));
        if (!step(progress))
            return;

        Properties db = new Properties();
        if (dbPropFile != null && dbPropFile.isFile()) {
            try (InputStream in = Files.newInputStream(dbPropFile.toPath())) {
                db.load(in);
            }
        }
        db.setProperty("name", databaseName);
        store(db, new File(systemDir, "db.properties"));
        if (!step(progress))
            return;

        boolean started = !CoreDatabaseServer.isDatabaseAvailable();
        if (started)
            CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        try {
            CoreDatabaseServer.reload(TREES, libraryFile);
        } finally {
            if (started)
                CoreDatabaseServer.stop();
        }
        progress.stepComplete();
        progress.endingOperation();
    }

    /** Reports a finished step; false when the operation was cancelled. */
    private static boolean step(LongOperationInteractionInterface progress) {
        progress.stepComplete();
        if (!progress.hasCancelled())
            return true;
        progress.operationHasBeenCanceled();
        return false;
    }

    private static void store(Properties properties, File file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            properties.store(out, null);
        }
    }
}
