package com.callazo.green.core.process;

/**
 * A signal sent to a process: a number and an optional parameter. Signal CHILD_EXIT (4) tells a
 * parent that one of its children has ended; its parameter is the child.
 */
public class CoreSignal {
    /** An interrupt from the user: the process sets its sigint flag. */
    public static final int SIGINT = 2;
    /** A quit from the user: the process sets its sigquit flag. */
    public static final int SIGQUIT = 3;
    public static final int CHILD_EXIT = 4;

    private final int number;
    private final Object parameter;

    public CoreSignal(int number, Object parameter) {
        this.number = number;
        this.parameter = parameter;
    }

    public int getNumber() {
        return number;
    }

    public Object getParameter() {
        return parameter;
    }
}
