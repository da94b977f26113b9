package com.callazo.green.webserver;

/**
 * Which connectors the web server runs: off = plain HTTP only, on = HTTPS only, both = both.
 * The constant names are stored in the settings, so they must not change.
 */
public enum SSLMode {
    off,
    on,
    both
}
