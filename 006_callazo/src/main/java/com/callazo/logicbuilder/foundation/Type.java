package com.callazo.logicbuilder.foundation;

/**
 * The kind of value a receptacle carries (for example analog or digital).
 */
public class Type {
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
}
