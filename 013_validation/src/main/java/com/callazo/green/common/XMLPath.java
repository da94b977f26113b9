package com.callazo.green.common;

/**
 * Where the database keeps things the web UI looks up by name, as path prefixes.
 */
public class XMLPath {
    /** The node of an action set (of the old kind) is this prefix and the action set's name. */
    public static final String ACT_SET_PREFIX = "/defs/actionsets/";

    private XMLPath() {
    }
}
