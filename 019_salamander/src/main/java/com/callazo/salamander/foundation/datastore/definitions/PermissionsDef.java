/*
 * Describes one set of file permissions for an equipment definition, keyed by a
 * PermissionsFileType and holding four permit flags: upload, download, view logic and edit.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.PermissionsFileType;

public interface PermissionsDef extends EquipmentDescendant, Identifiable {
    long getID();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    boolean delete();

    void save();

    /**
     * The four booleans run in the same order as the isPermit* getters: upload, download, view
     * logic, edit.
     */
    void update(final PermissionsFileType fileType, final boolean uploadable, final boolean downloadable, final boolean viewable, final boolean editable);

    PermissionsDef copy(final EquipmentDef newEQDef);

    PermissionsFileType getFileType();

    void setFileType(final PermissionsFileType permissionsFileType);

    boolean isPermitUpload();

    void setPermitUpload(final boolean permitUpload);

    boolean isPermitDownload();

    void setPermitDownload(final boolean permitDownload);

    boolean isPermitViewLogic();

    void setPermitViewLogic(final boolean permitViewLogic);

    boolean isPermitEdit();

    void setPermitEdit(final boolean permitEdit);
}
