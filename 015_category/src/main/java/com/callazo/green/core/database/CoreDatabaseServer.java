package com.callazo.green.core.database;

import com.callazo.green.common.CJRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The core's node store: a tree of nodes, each a path with a text value, kept in memory and saved
 * to nodes.properties in the data directory on every change. The core is available between
 * start and stop.
 */
public class CoreDatabaseServer {
    private static final String NODES_FILE_NAME = "nodes.properties";

    private static File dataDir;
    private static final Map<String, String> nodes = new TreeMap<String, String>();

    private CoreDatabaseServer() {
    }

    /**
     * Opens the node store in dataDir. A new store gets the tree roots and the settings the
     * server reads (remote file management off).
     */
    public static synchronized void start(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create data directory " + dir);
        File file = new File(dir, NODES_FILE_NAME);
        nodes.clear();
        if (file.exists()) {
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(file.toPath())) {
                props.load(in);
            }
            for (String path : props.stringPropertyNames())
                nodes.put(path, props.getProperty(path));
            dataDir = dir;
        } else {
            dataDir = dir;
            putNode("/trees/geographic", "");
            putNode("/trees/network", "");
            putNode("/trees/config/system/uisettings/remotefilemanagementenabled", "false");
        }
    }

    public static synchronized void stop() {
        dataDir = null;
        nodes.clear();
    }

    public static synchronized boolean isDatabaseAvailable() {
        return dataDir != null;
    }

    /** The directory the core keeps its data in; null when stopped. */
    public static synchronized File getDataDir() {
        return dataDir;
    }

    /** The value of the node, or null when there is no such node. */
    public static synchronized String getNodeValue(String path) {
        checkAvailable();
        return nodes.get(path);
    }

    /** Creates or changes a node (and its missing ancestors) and saves the store. */
    public static synchronized void putNode(String path, String value) {
        checkAvailable();
        if (!path.startsWith("/"))
            throw new IllegalArgumentException("Node path must be absolute: " + path);
        for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
            if (!nodes.containsKey(path.substring(0, i)))
                nodes.put(path.substring(0, i), "");
        }
        nodes.put(path, value == null ? "" : value);
        save();
    }

    /** The paths of the node's children, in path order; none when there is no such node. */
    public static synchronized List<String> getChildPaths(String path) {
        checkAvailable();
        String prefix = path.equals("/") ? "/" : path + "/";
        List<String> children = new ArrayList<String>();
        for (String key : nodes.keySet()) {
            if (key.startsWith(prefix) && key.length() > prefix.length() && key.indexOf('/', prefix.length()) < 0)
                children.add(key);
        }
        return children;
    }

    /**
     * The database id of the node. A node gets the next free id the first time it is asked for;
     * the id is kept in its hidden child "~dbid" and the next free one in the node "/~nextdbid".
     * @throws CJRuntimeException when there is no such node
     */
    public static synchronized Long getDbid(String path) {
        checkAvailable();
        if (!path.equals("/") && !nodes.containsKey(path))
            throw new CJRuntimeException("No node " + path);
        String idPath = (path.equals("/") ? "" : path) + "/~dbid";
        String id = nodes.get(idPath);
        if (id != null)
            return Long.valueOf(id);
        String next = nodes.get("/~nextdbid");
        long dbid = next == null ? 1 : Long.parseLong(next);
        nodes.put("/~nextdbid", String.valueOf(dbid + 1));
        putNode(idPath, String.valueOf(dbid));
        return dbid;
    }

    private static void checkAvailable() {
        if (dataDir == null)
            throw new CJRuntimeException("The core database is not started");
    }

    private static void save() {
        Properties props = new Properties();
        props.putAll(nodes);
        File file = new File(dataDir, NODES_FILE_NAME);
        File tmp = new File(dataDir, NODES_FILE_NAME + ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
                props.store(out, "core nodes");
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CJRuntimeException("Cannot save " + file, e);
        }
    }
}
