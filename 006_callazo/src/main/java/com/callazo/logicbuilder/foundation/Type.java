package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * The kind of value a receptacle carries (for example analog or digital).
 */
public class Type {
    /** The type of wires and receptacles that carry a number. */
    public static final Type ANALOG = new Type("analog");
    /** The type of wires and receptacles that carry on or off. */
    public static final Type BINARY = new Type("binary");

    private final String name;

    public Type(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    /** The name of the type shown to the user, in the language. */
    public String toString(LanguageInfo languageInfo) {
        return languageInfo.getText(name);
    }

    /**
     * @return the type of wires named so (as toString gives it), or null for any other text
     */
    public static Type getType(String name) {
        if (ANALOG.name.equals(name))
            return ANALOG;
        if (BINARY.name.equals(name))
            return BINARY;
        return null;
    }
}
