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

    /** Is told of every trace line written (for example a web page that shows the trace). */
    public interface Listener {
        void handleTrace(CJTrace traceFor, java.util.Date time, boolean isError, String msg, Throwable t);
    }

    private static final java.util.List<Listener> listeners = new java.util.concurrent.CopyOnWriteArrayList<Listener>();

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void tell(boolean isError, String message, Throwable cause) {
        if (listeners.isEmpty())
            return;
        java.util.Date now = new java.util.Date();
        for (Listener listener : listeners)
            listener.handleTrace(this, now, isError, message, cause);
    }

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
        tell(false, message, null);
    }

    /** An information message with the exception that led to it. */
    public void info(String message, Throwable cause) {
        System.out.println("[" + name + "] " + message + (cause == null ? "" : ": " + cause));
        tell(false, message, cause);
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable cause) {
        System.err.println("[" + name + "] " + message);
        if (cause != null)
            cause.printStackTrace();
        tell(true, message, cause);
    }
}
