package com.callazo.green.common.foundation.permissions;

/**
 * The kind of process that edits a file and stamps its permissions.
 */
public enum ProcessIdentity {
    Equipment,
    Logic,
    View,
}
