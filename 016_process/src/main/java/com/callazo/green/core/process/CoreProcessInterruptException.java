package com.callazo.green.core.process;

/**
 * The user interrupted the running command (CTRL-C on a terminal). It unwinds the command; the
 * shell reading the line goes on with a new prompt.
 */
public class CoreProcessInterruptException extends RuntimeException {
    public CoreProcessInterruptException() {
        super("interrupted");
    }
}
