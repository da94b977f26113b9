package com.callazo.green.core.proxy;

/**
 * The kinds of conflict a pasted clipping can have with the system: a numbered value of a node
 * (its hidden child of the name given) that the system has already, trends that cannot be
 * stored, and a reference name taken already. Each kind has a severity level the web UI's
 * conflict list can be filtered by: 0 for a taken identity the user resolves with a new value
 * (the list's default), 1 for a problem that is only reported.
 */
public enum ProxyConflictConstant {
    SITE_NUMBER("~sitenumber"),
    NETWORK_NUMBER("~networknumber"),
    DEVICE_ID("~deviceid"),
    MAC_ADDRESS("~macaddress"),
    TREND,
    REFERENCE_NAME;

    private final String childName;

    ProxyConflictConstant() {
        this(null);
    }

    ProxyConflictConstant(String childName) {
        this.childName = childName;
    }

    /** The kind of conflict a child of that name can have; null when it can have none. */
    static ProxyConflictConstant forChild(String name) {
        for (ProxyConflictConstant constant : values()) {
            if (name.equals(constant.childName))
                return constant;
        }
        return null;
    }

    /** The severity level of the kind (see the class comment); -1 for none. */
    public static int getImportSeverityLevel(ProxyConflictConstant code) {
        if (code == null)
            return -1;
        return code == TREND ? 1 : 0;
    }
}
