package com.callazo.green.common;

/**
 * Trace output for one class. Tracing is on when the system property "cjtrace" is "all" or
 * lists the class's simple or full name (comma-separated); "detail" is on when
 * "cjtrace.detail" is "true" as well.
 */
public class CJTrace {
    public volatile boolean on;
    public volatile boolean detail;
    /** General tracing: on whenever the class is traced (the same as "on"). */
    public volatile boolean general;
    /** Verbose tracing: on when "cjtrace.verbose" is "true" as well (more than detail). */
    public volatile boolean verbose;
    private final String name;
    private final String fullName;

    /** How much a class traces, as a filter sets it at run time (see applyFilter). */
    public enum Level {
        OFF, GENERAL, DETAIL, VERBOSE
    }

    /** The traces made so far, to which a filter applies; and the filters, by class name, for those made later. */
    private static final java.util.Map<CJTrace, Boolean> traces = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<CJTrace, Boolean>());
    private static final java.util.Map<String, Level> filters = new java.util.concurrent.ConcurrentHashMap<String, Level>();
    private static volatile boolean useSlowTimer = true;
    private static final long MILLIS_AT_START = System.currentTimeMillis();
    private static final long NANOS_AT_START = System.nanoTime();

    /**
     * The level of the name (off, general (or on), detail, verbose; any case).
     * @throws IllegalArgumentException for another name
     */
    public static Level findLevelByName(String name) {
        if ("on".equalsIgnoreCase(name))
            return Level.GENERAL;
        for (Level level : Level.values()) {
            if (level.name().equalsIgnoreCase(name))
                return level;
        }
        throw new IllegalArgumentException("No trace level " + name);
    }

    /**
     * Sets how much the class of the name (simple or full) traces, now and for traces made later.
     * @return false, leaving tracing as it is, when no such class has been traced and none can be loaded
     */
    public static boolean applyFilter(String className, Level level) {
        boolean known = false;
        synchronized (traces) {
            for (CJTrace trace : traces.keySet()) {
                if (trace.name.equals(className) || trace.fullName.equals(className)) {
                    trace.setLevel(level);
                    known = true;
                }
            }
            if (!known) {
                try {
                    Class.forName(className, false, CJTrace.class.getClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    return false;
                }
            }
            filters.put(className, level);
        }
        return true;
    }

    private void setLevel(Level level) {
        on = level != Level.OFF;
        general = on;
        detail = level == Level.DETAIL || level == Level.VERBOSE;
        verbose = level == Level.VERBOSE;
    }

    /**
     * Which clock stamps the trace lines listeners get: the system clock (slow: it may step in
     * coarse ticks), or a millisecond clock counted from the start (not slow).
     */
    public static void setUseSlowTimer(boolean slow) {
        useSlowTimer = slow;
    }

    private static java.util.Date now() {
        if (useSlowTimer)
            return new java.util.Date();
        return new java.util.Date(MILLIS_AT_START + (System.nanoTime() - NANOS_AT_START) / 1000000L);
    }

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
        java.util.Date now = now();
        for (Listener listener : listeners)
            listener.handleTrace(this, now, isError, message, cause);
    }

    /** The simple name of the traced class. */
    public String getName() {
        return name;
    }

    public CJTrace(Class<?> traced) {
        name = traced.getSimpleName();
        fullName = traced.getName();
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
        synchronized (traces) {
            Level filtered = filters.containsKey(fullName) ? filters.get(fullName) : filters.get(name);
            if (filtered != null)
                setLevel(filtered);
            traces.put(this, Boolean.TRUE);
        }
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
