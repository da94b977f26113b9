package com.callazo.green.core.process;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.main.CoreProduct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A core for the tests: a base directory of its own with the node store started, once per test
 * run; and a way to run a command line through gsh as the server itself.
 */
public final class ShellFixture {
    private static File baseDir;

    private ShellFixture() {
    }

    public static synchronized File start() throws IOException {
        if (baseDir == null) {
            baseDir = Files.createTempDirectory("core").toFile();
            System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, baseDir.getAbsolutePath());
            CoreDatabaseServer.start(new File(baseDir, "data"));
            if (!CoreProduct.getSystemDir().mkdirs())
                throw new IOException("cannot make " + CoreProduct.getSystemDir());
        }
        return baseDir;
    }

    /** The outcome of one command line: status, standard output and standard error. */
    public static final class Result {
        public final int status;
        public final String out;
        public final String err;

        Result(int status, String out, String err) {
            this.status = status;
            this.out = out;
            this.err = err;
        }
    }

    /** Runs "gsh -c line" as the server, with the given text as standard input. */
    public static Result gsh(String line, String input) throws Exception {
        return gsh(line, input, null);
    }

    /** Runs "gsh -c line" for the user (the server itself when null). */
    public static Result gsh(String line, String input, com.callazo.green.core.ui.UserSession user) throws Exception {
        return gsh(new String[] {"gsh", "-c", line}, input, user);
    }

    /** Runs "gsh -n path -c line" for the user (the server itself when null): the line runs at that node. */
    public static Result gshAt(String path, String line, com.callazo.green.core.ui.UserSession user) throws Exception {
        return gsh(new String[] {"gsh", "-n", path, "-c", line}, "", user);
    }

    /** Runs "gsh -n path -c line" for the user (the server itself when null), with the given text as standard input. */
    public static Result gshAt(String path, String line, String input, com.callazo.green.core.ui.UserSession user) throws Exception {
        return gsh(new String[] {"gsh", "-n", path, "-c", line}, input, user);
    }

    private static Result gsh(String[] args, String input, com.callazo.green.core.ui.UserSession user) throws Exception {
        start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        CoreProcess shell = CoreProcess.init.exec("gsh", args, null, CoreProcess.EXEC_NO_START);
        shell.stdin = new CoreBufferedReader(new java.io.StringReader(input), "test input");
        shell.stdout = new CoreWriter(out, "test out", CoreWriter.Type.PIPE);
        shell.stderr = new CoreWriter(err, "test err", CoreWriter.Type.PIPE);
        shell.setUser(user);
        shell.start();
        int status = shell.waitFor();
        shell.stdout.flush();
        shell.stderr.flush();
        return new Result(status, out.toString(), err.toString());
    }
}
