package com.callazo.green.common.foundation.permissions;

/**
 * The kinds of permission that a permissions set grants or denies on a file.
 */
public enum PermissionsType {
    PermitUpload,
    PermitDownload,
    PermitSeeLogic,
    PermitEdit,
}
