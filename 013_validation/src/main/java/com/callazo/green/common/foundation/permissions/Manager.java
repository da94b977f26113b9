package com.callazo.green.common.foundation.permissions;

/**
 * Reads and changes permissions sets and file markers.
 */
public class Manager {
    private Manager() {
    }

    public static void setPermission(PermissionsType type, Permissions permissions, boolean permitted) {
        permissions.set(type, permitted);
    }

    public static boolean isPermitted(PermissionsType type, Marker marker) {
        return marker != null && marker.permissions.isPermitted(type);
    }

    public static void setTargetAuthorId(Marker marker, PermissionsId id) {
        marker.targetAuthorId = id;
    }

    /** The marker gets a copy of the permissions, so later changes to the set don't reach it. */
    public static void setPermissions(Marker marker, Permissions permissions, ProcessIdentity editorId) {
        marker.permissions = new Permissions(permissions);
        marker.editorId = editorId;
    }

    public static void setSupportedVendors(Marker marker, SupportedVendors supportedVendors) {
        marker.supportedVendors = supportedVendors;
    }

    /**
     * The target vendors of the licence. Without a licence there are none.
     * @throws PermissionsException always, as no licence supports target vendors
     */
    public static SupportedVendors getSupportedVendors() throws PermissionsException {
        if (!License.supportsTargetVendors())
            throw new PermissionsException("The licence supports no target vendors");
        return new SupportedVendors("");
    }
}
