/*
 * Converts one PermissionsDef into a detached "permissions" element that holds the file type and
 * four permit flags, all written as strings.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.PermissionsDef;

import org.dom4j.Element;

/**
 * Exports the permissions of one file type as a "permissions" element (read by EquipmentFactory).
 */
public class PermissionsExporter implements DataStoreConstants {

    public Element export(PermissionsDef permissionsDef, ExportSettings exportSettings) {
        // Null input gives null, so each caller decides whether to leave the element out.
        if (permissionsDef == null)
            return null;
        Element permissionsRoot = Dom4JUtility.createDocument("permissions");
        // Whatever getFileType returns is written through String.valueOf, and each flag is written
        // as "true" or "false"; readers must parse these strings back.
        permissionsRoot.addAttribute("file_type", String.valueOf(permissionsDef.getFileType()));
        permissionsRoot.addAttribute("permit_upload", String.valueOf(permissionsDef.isPermitUpload()));
        permissionsRoot.addAttribute("permit_download", String.valueOf(permissionsDef.isPermitDownload()));
        permissionsRoot.addAttribute("permit_view_logic", String.valueOf(permissionsDef.isPermitViewLogic()));
        permissionsRoot.addAttribute("permit_edit", String.valueOf(permissionsDef.isPermitEdit()));
        return permissionsRoot;
    }
}
