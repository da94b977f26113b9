package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * A field is either a fixed value or any value.
 */
public enum AnyRule {
    FIXED, ANY
}
