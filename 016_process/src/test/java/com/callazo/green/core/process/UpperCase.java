package com.callazo.green.core.process;

/**
 * A test command that copies its standard input to its standard output in upper case, to see
 * what a pipe or an input redirection hands it. Run by its full class name.
 */
public class UpperCase extends CoreCommandBase {
    @Override
    public int commandMain() {
        while (true) {
            String line = stdin.readLine();
            if (line.equals(CoreBufferedReader.EOF))
                return 0;
            stdout.println(line.toUpperCase());
        }
    }
}
