package com.callazo.green.web.browser;

/**
 * A kind of web browser, recognised from its user agent string.
 */
public interface Client {
    /** Whether the user agent string is this browser's. */
    boolean isMe(String userAgent);

    /** This browser's version given in the user agent string; null when none is found. */
    String getVersion(String userAgent);

    /** Whether the browser runs on a touch screen. */
    boolean isTouchCapable();
}
