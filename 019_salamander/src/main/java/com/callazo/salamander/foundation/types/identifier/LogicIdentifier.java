package com.callazo.salamander.foundation.types.identifier;

import java.util.Arrays;
import java.util.List;

/**
 * Identifies one variant of a resource of an equipment definition; the library stores the
 * constant name. Only the base variant is known.
 */
public enum LogicIdentifier {
    base("base"),
    ;
    private String displayName;

    LogicIdentifier(String displayName) {
        this.displayName = displayName;
    }

    public static List<LogicIdentifier> getAll() {
        return Arrays.asList(LogicIdentifier.values());
    }

    /** Matches the constant name, case-sensitive; null gives false. */
    public static boolean isIdentifierSupported(String identifierAsString) {
        for (LogicIdentifier identifier : values()) {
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
