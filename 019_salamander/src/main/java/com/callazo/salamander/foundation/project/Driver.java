package com.callazo.salamander.foundation.project;

/**
 * A controller driver file of a library. Its name ends in "_" and a version ("drv_abc_6-02-025.driver");
 * drivers order by that version.
 */
public class Driver implements Comparable<Driver> {
    private final String name;
    private final byte[] data;

    public Driver(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }

    /** The text after the last '_' without the file extension; "" when the name has no '_'. */
    public String getVersion() {
        int underscore = name.lastIndexOf('_');
        if (underscore < 0)
            return "";
        String version = name.substring(underscore + 1);
        int dot = version.lastIndexOf('.');
        return dot < 0 ? version : version.substring(0, dot);
    }

    /**
     * -1, 0 or 1 as this driver's version is lower than, equal to or higher than the other's. The
     * versions are compared part by part (split at anything but digits and letters), numbers by
     * value.
     */
    public int compareTo(Driver other) {
        String[] mine = getVersion().split("[^0-9A-Za-z]+");
        String[] theirs = other.getVersion().split("[^0-9A-Za-z]+");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            String a = i < mine.length ? mine[i] : "";
            String b = i < theirs.length ? theirs[i] : "";
            int result;
            if (a.matches("\\d+") && b.matches("\\d+"))
                result = new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
            else
                result = a.compareTo(b);
            if (result != 0)
                return result < 0 ? -1 : 1;
        }
        return 0;
    }
}
