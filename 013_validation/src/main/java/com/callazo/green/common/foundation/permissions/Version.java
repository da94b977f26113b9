package com.callazo.green.common.foundation.permissions;

/**
 * The version of the permissions scheme a file's marker was written under. Files saved with
 * permissions by this build carry TWO_ZERO; files saved without permissions carry none, which is
 * earlier than every version.
 */
public class Version {
    public static final Version TWO_ZERO = new Version(2, 0);

    /** The version of a file saved without permissions. */
    static final Version NONE = new Version(0, 0);

    private final int major;
    private final int minor;

    private Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /** True when this version comes before the other. */
    public boolean isEarlierVersion(Version other) {
        return major < other.major || (major == other.major && minor < other.minor);
    }

    public String toString() {
        return major + "." + minor;
    }
}
