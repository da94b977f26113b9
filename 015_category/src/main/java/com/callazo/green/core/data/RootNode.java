package com.callazo.green.core.data;

import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;
import java.io.IOException;

/**
 * A mount point: a node whose nodes are read from a file, named by its MOUNT attribute (the hidden
 * child "~mount") relative to the data directory. The file has the node store's own format
 * (nodes.properties, absolute paths); only its nodes below the mount point are taken.
 */
public class RootNode extends CoreNode {
    static final String MOUNT_CHILD = "~mount";

    RootNode(CoreDataSession session, String path) {
        super(session, path);
    }

    /**
     * Reads the nodes below the mount point again from the mount file, replacing those there are.
     * The mount point keeps its MOUNT attribute.
     * @throws CoreDatabaseException when the file cannot be read or the database is not started
     */
    public void temporarilyReMount(String mount) throws CoreDatabaseException {
        File dataDir = CoreDatabaseServer.getDataDir();
        if (dataDir == null)
            throw new CoreDatabaseException("The core database is not available");
        File file = new File(dataDir, mount);
        if (mount.trim().isEmpty() || !file.isFile())
            throw new CoreDatabaseException("No mount file \"" + mount + "\" for " + getPath());
        try {
            CoreDatabaseServer.reload(getPath(), file);
        } catch (IOException e) {
            throw new CoreDatabaseException("Cannot read mount file " + file + ": " + e.getMessage());
        }
    }
}
