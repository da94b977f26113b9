package com.callazo.green.common.foundation.serialize;

/**
 * The text of a source file's version.txt entry, which tells a reader of the archive which file
 * version it holds.
 */
public class VersionText {
    private VersionText() {
    }

    /**
     * Supplies the file version shown in version.txt.
     */
    public interface VersionInfo {
        String getFileVersion();
    }

    public static String getVersionText(VersionInfo versionInfo) {
        return "File version: " + versionInfo.getFileVersion() + "\r\n";
    }
}
