package com.callazo.green.common.foundation.permissions;

/**
 * The permissions stamp of one file: its author, the permissions it grants, the process that
 * edited it and the vendors it is meant for.
 */
public class Marker {
    PermissionsId targetAuthorId;
    Permissions permissions = new Permissions();
    ProcessIdentity editorId;
    SupportedVendors supportedVendors;

    public PermissionsId getTargetAuthorId() {
        return targetAuthorId;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public ProcessIdentity getEditorId() {
        return editorId;
    }

    public SupportedVendors getSupportedVendors() {
        return supportedVendors;
    }
}
