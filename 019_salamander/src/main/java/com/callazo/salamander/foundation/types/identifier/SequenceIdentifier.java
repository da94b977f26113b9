package com.callazo.salamander.foundation.types.identifier;

import java.util.Arrays;
import java.util.List;

/**
 * Identifies one variant of a resource of an equipment definition; the library stores the
 * constant name. Only the base variant is known.
 */
public enum SequenceIdentifier {
    base("base"),
    ;
    private String displayName;

    SequenceIdentifier(String displayName) {
        this.displayName = displayName;
    }

    public static List<SequenceIdentifier> getAll() {
        return Arrays.asList(SequenceIdentifier.values());
    }

    /** Matches the constant name, case-sensitive; null gives false. */
    public static boolean isIdentifierSupported(String identifierAsString) {
        for (SequenceIdentifier identifier : values()) {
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
