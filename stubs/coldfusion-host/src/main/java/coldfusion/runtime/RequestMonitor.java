// Stand-in for the host runtime's request monitor: the timeout of the request running on this thread.
package coldfusion.runtime;

public final class RequestMonitor {

    private static final ThreadLocal<Long> TIMEOUT = ThreadLocal.withInitial(() -> Long.valueOf(-1L));

    private RequestMonitor() {
    }

    /** Seconds, or -1 when the current request has no timeout. */
    public static long getRequestTimeout() {
        return TIMEOUT.get().longValue();
    }

    /** Set by the host when a request starts on this thread. */
    public static void setRequestTimeout(long seconds) {
        TIMEOUT.set(Long.valueOf(seconds));
    }
}
