package com.java.ctrlspecbuilder.odt.document;

/**
 * A named pattern in the template document that new fragments are made from: a list style or a
 * table.
 */
public abstract class Template {
    private final String name;

    protected Template(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
