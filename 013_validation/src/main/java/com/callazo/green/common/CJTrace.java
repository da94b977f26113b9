package com.callazo.green.common;

/**
 * Trace output for one class. Tracing is on when the system property "cjtrace" is "all" or
 * lists the class's simple or full name (comma-separated); "detail" is on when
 * "cjtrace.detail" is "true" as well.
 */
public class CJTrace {
    public final boolean on;
    public final boolean detail;
    /** General tracing: on whenever the class is traced (the same as "on"). */
    public final boolean general;
    /** Verbose tracing: on when "cjtrace.verbose" is "true" as well (more than detail). */
    public final boolean verbose;
    private final String name;

    public CJTrace(Class<?> traced) {
        name = traced.getSimpleName();
        String setting = System.getProperty("cjtrace", "");
        boolean enabled = false;
        for (String item : setting.split(",")) {
            String s = item.trim();
            if (s.equals("all") || s.equals(traced.getName()) || s.equals(traced.getSimpleName()))
                enabled = true;
        }
        on = enabled;
        general = enabled;
        detail = enabled && Boolean.getBoolean("cjtrace.detail");
        verbose = enabled && Boolean.getBoolean("cjtrace.verbose");
    }

    public void info(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable cause) {
        System.err.println("[" + name + "] " + message);
        if (cause != null)
            cause.printStackTrace();
    }
}
