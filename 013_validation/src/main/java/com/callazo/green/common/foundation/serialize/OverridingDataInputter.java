/*
 * Layers in-memory replacement entries over a wrapped inputter. Lookups check the override map
 * first and fall back to the wrapped inputter. Path listing keeps the wrapped order and appends
 * override paths that the wrapped inputter lacks, in the order they were first given.
 */
package com.callazo.green.common.foundation.serialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads through another DataInputter, but entries given to overrideEntry replace the entry of the
 * same path (or are added after the others when there is none).
 */
public class OverridingDataInputter implements DataInputter {
    private final DataInputter dataInputter;
    private final Map<String, byte[]> overriddenEntries = new LinkedHashMap<String, byte[]>();

    public OverridingDataInputter(DataInputter dataInputter) {
        this.dataInputter = dataInputter;
    }

    public void overrideEntry(String entryPath, byte[] data) {
        // A second call for the same path replaces the data but keeps the path's first position.
        // Paths match exactly, with no separator conversion. Null data makes lookups fall through
        // to the wrapped entry while the path is still listed.
        overriddenEntries.put(entryPath, data);
    }

    public EntryInputStreamInfo getInputStream(String entryPath) {
        byte[] data = overriddenEntries.get(entryPath);
        if (data != null)
            return new EntryInputStreamInfo(new ByteArrayInputStream(data), data.length);
        return dataInputter.getInputStream(entryPath);
    }

    public List<String> getEntryPaths() {
        List<String> entryPaths = new ArrayList<String>(dataInputter.getEntryPaths());
        for (String entryPath : overriddenEntries.keySet()) {
            if (!entryPaths.contains(entryPath))
                entryPaths.add(entryPath);
        }
        return entryPaths;
    }

    public void close() throws IOException {
        // Overrides live only in memory, so only the wrapped inputter has anything to close.
        dataInputter.close();
    }
}
