package com.callazo.green.common.salamander;

/**
 * The version of one equipment definition: a major and a minor version. The full version is
 * "major.minor", or the minor version alone when there is no major version (older libraries
 * carry only the minor version, e.g. "20040922"). Versions order by major, then by minor; parts
 * made of digits compare as numbers, others as text, and a missing part is the lowest.
 */
public class EquipmentVersionHandler implements Comparable<EquipmentVersionHandler> {
    private final String majorVersion;
    private final String minorVersion;

    /** Parses a full version: the text before the first '.' is the major version. */
    public EquipmentVersionHandler(String fullVersion) {
        String version = fullVersion == null ? "" : fullVersion.trim();
        int dot = version.indexOf('.');
        if (dot < 0) {
            majorVersion = "";
            minorVersion = version;
        } else {
            majorVersion = version.substring(0, dot);
            minorVersion = version.substring(dot + 1);
        }
    }

    public EquipmentVersionHandler(String majorVersion, String minorVersion) {
        this.majorVersion = majorVersion == null ? "" : majorVersion.trim();
        this.minorVersion = minorVersion == null ? "" : minorVersion.trim();
    }

    public String getMajorVersion() {
        return majorVersion;
    }

    public String getMinorVersion() {
        return minorVersion;
    }

    public String getFullVersion() {
        return majorVersion.length() == 0 ? minorVersion : majorVersion + "." + minorVersion;
    }

    public int compareTo(EquipmentVersionHandler other) {
        int result = comparePart(majorVersion, other.majorVersion);
        return result != 0 ? result : comparePart(minorVersion, other.minorVersion);
    }

    private static int comparePart(String one, String two) {
        if (one.equals(two))
            return 0;
        if (one.length() == 0)
            return -1;
        if (two.length() == 0)
            return 1;
        if (one.matches("\\d+") && two.matches("\\d+"))
            return new java.math.BigInteger(one).compareTo(new java.math.BigInteger(two));
        return one.compareTo(two);
    }

    public boolean equals(Object o) {
        return o instanceof EquipmentVersionHandler && compareTo((EquipmentVersionHandler) o) == 0;
    }

    public int hashCode() {
        return 31 * hashPart(majorVersion) + hashPart(minorVersion);
    }

    private static int hashPart(String part) {
        return part.matches("\\d+") ? new java.math.BigInteger(part).hashCode() : part.hashCode();
    }

    public String toString() {
        return getFullVersion();
    }
}
