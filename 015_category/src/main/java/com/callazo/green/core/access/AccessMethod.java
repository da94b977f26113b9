package com.callazo.green.core.access;

/**
 * The ways a node's value is reached in its device (see com.callazo.green.core.data.AccessSpecifier).
 */
public enum AccessMethod {
    ACCESS_METHOD_NONE(""),
    ACCESS_METHOD_BPROP("bprop"),
    ACCESS_METHOD_BFILE("bfile"),
    ACCESS_METHOD_SUB("sub"),
    ACCESS_METHOD_PAR("par");

    private final String name;

    AccessMethod(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The method of the name; ACCESS_METHOD_NONE for an unknown one. */
    public static AccessMethod fromName(String name) {
        for (AccessMethod m : values())
            if (m.name.equalsIgnoreCase(name))
                return m;
        return ACCESS_METHOD_NONE;
    }
}
