package com.callazo.green.common.foundation.permissions;

/**
 * The installed product licence as far as permissions go. A licence is a signed file that this
 * build has no way to verify, so no licence is ever loaded: the licence grants no permissions,
 * has no author id, supports no target vendors and no vendor channel.
 */
public class License {
    private static final License INSTANCE = new License();

    private License() {
    }

    /** The installed licence, for Manager.forceReload. */
    public static License getLicenseInstance() {
        return INSTANCE;
    }

    /**
     * Reads the licence again after the product's settings changed. No licence is ever loaded
     * (see above), so there is nothing to read: it still grants nothing.
     */
    public static void forceReload() {
    }

    /** The permissions the licence grants: none. A new set is returned on every call. */
    public static Permissions getPermissions() {
        return new Permissions();
    }

    /** The licence holder's author id; empty without a licence. */
    public static PermissionsId getPermissionsId() {
        return new PermissionsId("");
    }

    /**
     * Whether the file of the marker is protected by its maker: its author saved it with
     * permissions that deny editing, and the licence's own key doesn't own it.
     */
    public static boolean isFactoryProtected(Marker marker) {
        return marker != null && marker.hasAuthor() && !marker.getPermissionsValue(PermissionsType.PermitEdit)
                && !Manager.isPermittedByKey(PermissionsType.PermitEdit, marker);
    }

    public static boolean supportsTargetVendors() {
        return false;
    }

    public static boolean channelIsSupported(VendorId vendor) {
        return false;
    }

    /** Whether the licence is a superset licence (Feature.SuperSet); without a licence, no. */
    public static boolean isSuperSet() {
        return com.callazo.green.common.Feature.SuperSet.isSupported();
    }
}
