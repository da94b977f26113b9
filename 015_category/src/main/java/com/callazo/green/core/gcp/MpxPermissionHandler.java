package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.NodeAttribute;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The permissions of the control programs a device runs: each equipment of the device (its driver
 * too) names its signed program file in its hidden child "~programfile" (relative to the data
 * directory), whose permissions marker (see Manager) says what the program's author permits.
 */
public class MpxPermissionHandler {
    private static final NodeAttribute PROGRAM_FILE = NodeAttribute.lookup("programfile");

    /**
     * The authors whose programs on the device do not permit the action, comma-separated; "" when
     * every program permits it. A program whose marker cannot be read counts as not permitting it.
     */
    public String getFailedPermissionAuthors(CoreBACnetHWDevice device, PermissionsType type) {
        Set<String> authors = new LinkedHashSet<String>();
        for (CoreEquipmentNode equipment : device.getEquipment(true)) {
            String fileName = equipment.getAttribute(PROGRAM_FILE, "").trim();
            if (fileName.isEmpty())
                continue;
            try {
                Marker marker = Manager.getPermissionsMarkerFromFile(new File(CJProductDirectories.getDataDir(), fileName), ProcessIdentity.Equipment);
                if (!Manager.isPermitted(type, marker))
                    authors.add(String.valueOf(marker.getTargetAuthorId()));
            } catch (PermissionsException e) {
                authors.add(equipment.getDisplayName());
            }
        }
        return String.join(", ", authors);
    }

    /**
     * Whether every program on the device permits its download.
     * @throws CJException when the device's programs cannot be listed
     */
    public boolean isDownloadable(CoreBACnetHWDevice device) throws CJException {
        return getFailedPermissionAuthors(device, PermissionsType.PermitDownload).isEmpty();
    }
}
