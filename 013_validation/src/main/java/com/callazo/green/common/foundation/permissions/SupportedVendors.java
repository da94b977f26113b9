package com.callazo.green.common.foundation.permissions;

import java.util.ArrayList;
import java.util.List;

/**
 * The vendor channels a file is meant for (a comma-separated list), with the permissions that are
 * active for them.
 */
public class SupportedVendors {
    private final List<VendorId> vendors = new ArrayList<VendorId>();
    private Permissions activePermissions;
    private final List<VendorId> activeVendors = new ArrayList<VendorId>();

    public SupportedVendors(String vendorList) {
        if (vendorList != null) {
            for (String vendor : vendorList.split(",")) {
                if (vendor.trim().length() > 0)
                    vendors.add(new VendorId(vendor));
            }
        }
    }

    public List<VendorId> getVendors() {
        return vendors;
    }

    public boolean supports(VendorId vendor) {
        return vendors.contains(vendor);
    }

    /** True when the vendor is one of the list. */
    public boolean inList(VendorId vendor) {
        return vendors.contains(vendor);
    }

    /**
     * Marks the vendors of a comma-separated list as active (or not). A null list changes nothing.
     */
    public void setMultipleActiveState(String vendorList, boolean active) {
        if (vendorList == null)
            return;
        for (String vendor : vendorList.split(",")) {
            if (vendor.trim().length() == 0)
                continue;
            VendorId id = new VendorId(vendor);
            activeVendors.remove(id);
            if (active)
                activeVendors.add(id);
        }
    }

    public boolean isActive(VendorId vendor) {
        return activeVendors.contains(vendor);
    }

    /** @throws PermissionsException when no permissions have been made active */
    public Permissions getActivePermissions() throws PermissionsException {
        if (activePermissions == null)
            throw new PermissionsException("No active permissions for vendors " + vendors);
        return activePermissions;
    }

    public void setActivePermissions(Permissions permissions) {
        this.activePermissions = permissions;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (VendorId vendor : vendors) {
            if (builder.length() > 0)
                builder.append(',');
            builder.append(vendor.getId());
        }
        return builder.toString();
    }

    /** True when no vendor channel is listed. */
    public boolean isEmpty() {
        return vendors.isEmpty();
    }
}
