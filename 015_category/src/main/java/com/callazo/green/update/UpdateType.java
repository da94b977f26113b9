package com.callazo.green.update;

/**
 * The kinds of update that can be applied to a system, in the order they are listed.
 */
public enum UpdateType {
    /** a new release of the whole product */
    RELEASE,
    /** a patch to the product */
    PATCH,
    /** an add-on or driver installed beside the product */
    ADDON
}
