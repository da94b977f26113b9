package com.callazo.green.security;

/**
 * Who must have signed a file for it to be accepted, and for what use.
 */
public enum Authority {
    /** A built-in system extension. */
    BUILTIN,
    /** An add-on delivered as a .addon file. */
    ADDON,
    /** A licence for an add-on. */
    ADDON_LICENSE
}
