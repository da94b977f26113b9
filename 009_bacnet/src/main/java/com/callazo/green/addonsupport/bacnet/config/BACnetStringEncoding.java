package com.callazo.green.addonsupport.bacnet.config;

/**
 * Character sets for character strings written to devices.
 */
public enum BACnetStringEncoding {
    /** ANSI X3.4 (US-ASCII; UTF-8 in newer devices). */
    ANSI_X34,
    /** ISO 8859-1 (Latin-1). */
    ISO8859_1,
    /** ISO 10646 UCS-2. */
    ISO10646_UCS2
}
