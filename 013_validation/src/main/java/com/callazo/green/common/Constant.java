package com.callazo.green.common;

/**
 * A named constant whose text (toString) is its name. Subclasses make typed sets of them.
 */
public class Constant {
    private final String name;

    public Constant(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
