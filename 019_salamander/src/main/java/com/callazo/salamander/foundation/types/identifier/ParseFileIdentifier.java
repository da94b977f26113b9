package com.callazo.salamander.foundation.types.identifier;

import java.util.Arrays;
import java.util.List;

/**
 * Identifies one variant of a resource of an equipment definition; the library stores the
 * constant name. Only the base variant is known.
 */
public enum ParseFileIdentifier {
    base("base"),
    ;
    private String displayName;

    ParseFileIdentifier(String displayName) {
        this.displayName = displayName;
    }

    public static List<ParseFileIdentifier> getAll() {
        return Arrays.asList(ParseFileIdentifier.values());
    }

    /** Matches the constant name, case-sensitive; null gives false. */
    public static boolean isIdentifierSupported(String identifierAsString) {
        for (ParseFileIdentifier identifier : values()) {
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
