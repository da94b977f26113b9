package com.callazo.green.common.foundation.bundle;

import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * A view file (".view"): a signed zip holding the view source ("source.cjv"), its images and the
 * preview image ("preview.png"). The whole stream is read when the bundle is made; how its
 * signatures compare is reported to the interaction.
 */
public class ViewBundle {
    private final SecureSignedZipStreamDataInputter dataInputter;

    public ViewBundle(InputStream viewStream, SignedZipStreamInputterInteraction interaction) throws IOException {
        this.dataInputter = new SecureSignedZipStreamDataInputter(new ZipInputStream(viewStream), interaction);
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
