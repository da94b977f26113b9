package com.callazo.green.common.foundation.bundle;

import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.ZipStreamDataInputter;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * An equipment file (".equipment"): a zip holding the control program and its resources, such as
 * the preview image. The whole file is read when the bundle is made.
 */
public class EquipmentBundle {
    private final ZipStreamDataInputter dataInputter;

    public EquipmentBundle(File equipmentFile) throws IOException {
        this.dataInputter = new ZipStreamDataInputter(equipmentFile);
    }

    public BundleEntry getEntry(Entry entry) {
        return getEntry(entry.getPath());
    }

    /**
     * The entry's stream is null when the bundle has no entry of that path.
     */
    public BundleEntry getEntry(String path) {
        EntryInputStreamInfo info = dataInputter.getInputStream(path);
        return new BundleEntry(path, info == null ? null : info.inputStream);
    }

    public List<String> getEntryPaths() {
        return dataInputter.getEntryPaths();
    }
}
