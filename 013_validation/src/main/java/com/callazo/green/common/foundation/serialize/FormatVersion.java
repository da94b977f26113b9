package com.callazo.green.common.foundation.serialize;

/**
 * The format a source file is saved in: with a permissions marker (and ciphered entries) or
 * without. The key is written into the file and is also the language key of its display name.
 */
public enum FormatVersion {
    WithoutPermissions("format-version.without-permissions"),
    WithPermissions("format-version.with-permissions");

    private final String key;

    FormatVersion(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return true for the format that is saved with a permissions marker.
     */
    public boolean arePermissionsEnabled() {
        return this == WithPermissions;
    }

    /**
     * The format with this key, or defaultVersion when the key is null or unknown.
     */
    public static FormatVersion getFromKey(String key, FormatVersion defaultVersion) {
        for (FormatVersion formatVersion : values()) {
            if (formatVersion.key.equals(key))
                return formatVersion;
        }
        return defaultVersion;
    }
}
