package com.callazo.salamander.foundation.types.identifier;

import java.util.Arrays;
import java.util.List;

/**
 * Identifies one variant of a resource of an equipment definition; the library stores the
 * constant name. Only the base variant is known.
 */
public enum BacviewIdentifier {
    base("base"),
    ;
    private String displayName;

    BacviewIdentifier(String displayName) {
        this.displayName = displayName;
    }

    public static List<BacviewIdentifier> getAll() {
        return Arrays.asList(BacviewIdentifier.values());
    }

    /** Matches the constant name, case-sensitive; null gives false. */
    public static boolean isIdentifierSupported(String identifierAsString) {
        for (BacviewIdentifier identifier : values()) {
            if (identifier.toString().equals(identifierAsString)) {
                return true;
            }
        }
        return false;
    }

    public String getDisplayName() {
        return displayName;
    }
}
