package com.callazo.green.core.process;

import java.io.FileNotFoundException;
import java.io.FileReader;

/**
 * A command line interpreter. It reads command lines from a terminal (with a prompt and history),
 * from redirected input or from a file, and hands each to interpretCommandLine. At a terminal the
 * lines "exit" and "logout" and the end of input (CTRL-D) end the shell, and CTRL-C drops the line
 * being typed.
 */
public abstract class CoreShellBase extends CoreProcess {
    /** How many lines the terminal history keeps. */
    protected static final int HISTORY_SIZE = 50;

    protected final CoreBufferedReader.HistoryBuffer history = new CoreBufferedReader.HistoryBuffer(HISTORY_SIZE);

    public abstract int shellMain();

    /**
     * Runs one command line.
     * @return the status of the line
     */
    protected abstract int interpretCommandLine(String commandLine);

    protected String makePromptString() {
        return "$ ";
    }

    @Override
    public int main() {
        return shellMain();
    }

    /** Reads and runs lines typed at the terminal until the user leaves; returns 0. */
    protected int interpretUserInput() {
        while (true) {
            stdout.print(makePromptString());
            stdout.flush();
            String line;
            try {
                line = stdin.readLine(history);
            } catch (CoreProcessInterruptException e) {
                stdout.println("^C");
                continue;
            }
            if (line.equals(CoreBufferedReader.EOF)) {
                stdout.println();
                return 0;
            }
            String trimmed = line.trim();
            if (trimmed.equals("exit") || trimmed.equals("logout"))
                return 0;
            if (trimmed.isEmpty())
                continue;
            try {
                interpretCommandLine(line);
            } catch (CoreProcessInterruptException e) {
                stdout.println("^C");
            }
        }
    }

    /** Runs each line of standard input; returns the status of the last line. */
    protected int interpretRedirInput() {
        return interpretLines(stdin);
    }

    /**
     * Runs each line of the file (relative to the current directory).
     * @return the status of the last line; 2 when the file cannot be read
     */
    protected int doFileInput(String fileName) {
        CoreBufferedReader in;
        try {
            in = new CoreBufferedReader(new FileReader(getRelativeFile(fileName)), fileName);
        } catch (FileNotFoundException e) {
            stderr.println(getCommandName() + ": cannot read " + fileName);
            return 2;
        }
        try {
            return interpretLines(in);
        } finally {
            in.close();
        }
    }

    private int interpretLines(CoreBufferedReader in) {
        int status = 0;
        while (true) {
            String line = in.readLine();
            if (line.equals(CoreBufferedReader.EOF))
                return status;
            if (line.trim().isEmpty())
                continue;
            status = interpretCommandLine(line);
        }
    }
}
