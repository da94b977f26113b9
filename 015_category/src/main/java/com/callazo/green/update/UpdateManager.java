package com.callazo.green.update;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.update.entries.UpdateInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Knows the updates applied to the system. Each applied update leaves a record in the
 * "updates" directory below the base directory: a file &lt;update file name&gt;.applied holding
 * the properties type (RELEASE, PATCH or ADDON), created, applied and notes.
 */
public class UpdateManager {
    static final String RECORD_SUFFIX = ".applied";

    /** The directory the records of applied updates are kept in. */
    public File getUpdatesDir() {
        return new File(CJProductDirectories.getBaseDir(), "updates");
    }

    /**
     * The manifest at the top of an update file (a jar or zip): what the update says it is.
     * @throws IOException when the file is no jar or has no manifest
     */
    public java.util.jar.Manifest getTopManifestInUpdate(File updateFile) throws IOException {
        try (java.util.jar.JarFile jar = new java.util.jar.JarFile(updateFile)) {
            java.util.jar.Manifest manifest = jar.getManifest();
            if (manifest == null)
                throw new IOException("The update " + updateFile.getName() + " has no manifest");
            return manifest;
        }
    }

    /**
     * The applied updates, read from their records now.
     * @throws IOException when a record cannot be read or names an unknown type
     */
    public UpdateHistory getUpdateInfo() throws IOException {
        List<UpdateInfo> updates = new ArrayList<UpdateInfo>();
        File[] records = getUpdatesDir().listFiles();
        if (records != null) {
            for (File record : records) {
                String name = record.getName();
                if (!record.isFile() || !name.endsWith(RECORD_SUFFIX))
                    continue;
                Properties props = new Properties();
                try (InputStream in = Files.newInputStream(record.toPath())) {
                    props.load(in);
                }
                UpdateType type;
                try {
                    type = UpdateType.valueOf(props.getProperty("type", "").trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw new IOException("Update record " + record + " has an unknown type: " + props.getProperty("type"));
                }
                updates.add(new UpdateInfo(name.substring(0, name.length() - RECORD_SUFFIX.length()), type,
                        props.getProperty("created", ""), props.getProperty("applied", ""), props.getProperty("notes", "")));
            }
        }
        return new UpdateHistory(updates);
    }
}
