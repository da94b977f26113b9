/*
 * Add-on view of an extension: its public and data directories come from the add-on info derived
 * from the extension at construction, and their disk usage is measured when asked.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.webserver.AddOn;

import java.io.File;

public class AddOnImpl extends WebExtensionImpl implements AddOn {
    private final AddOnInfoInternal info;

    public AddOnImpl(Extension extension) {
        super(extension);
        info = AddOnInfoInternal.getAddOnInfoInternalFrom(extension);
    }

    public String getVendor() {
        return extension.getVendor();
    }

    @Override
    public File getPublicDir() {
        return info.getPublicDir();
    }

    public long getPublicDirSize() {
        // The pattern ".*" matches every file name, so the size covers all files the utility
        // visits under the public directory.
        return CJFileUtils.sizeInBytes(getPublicDir().getAbsolutePath(), ".*", true, true);
    }

    @Override
    public File getDataDir() {
        return info.getDataLocation();
    }

    public long getDataDirSize() {
        return CJFileUtils.sizeInBytes(getDataDir().getAbsolutePath(), ".*", true, true);
    }
}
