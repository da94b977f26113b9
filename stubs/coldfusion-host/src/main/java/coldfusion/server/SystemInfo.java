// Stand-in for the host runtime's platform facts, read from the JVM's os.name and os.arch.
package coldfusion.server;

import java.util.Locale;

public final class SystemInfo {

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final String ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

    private SystemInfo() {
    }

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS.startsWith("linux");
    }

    public static boolean isPPC() {
        return ARCH.startsWith("ppc") || ARCH.startsWith("powerpc");
    }
}
