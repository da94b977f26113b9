package com.callazo.thirdparty.foundation;

/**
 * Keeps what the user has chosen to see of the discovered devices and objects; filters consult it.
 */
public interface VisibilityLord {
}
