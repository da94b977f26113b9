package com.callazo.green.common;

/**
 * The channels (vendors) a product and its libraries are sold through.
 */
public enum VendorIdentifier {
    alc,
    carrier
}
