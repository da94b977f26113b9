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
     * Opens the node store in dataDir. A new store gets the tree roots, the settings the server
     * reads (remote file management off) and the operator list with the templates it is filled
     * from (see com.callazo.green.core.data.Operator.OPERATOR_LIST): an operator, a role of an
     * operator, and the role "installer" that grants every privilege.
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
            // the root is database id 1: the location a web UI session starts at
            getDbid("/");
            putNode("/trees/geographic", "");
            putNode("/trees/network", "");
            putNode("/trees/config/system/uisettings/remotefilemanagementenabled", "false");
            Map<String, String> operators = new TreeMap<String, String>();
            operators.put("/trees/config/operators/operatorlist/~definition", "/defs/operators/operatorlist");
            operators.put("/trees/config/operators/groups", "");
            operators.put("/defs/operators/operatorlist/operator/~nodetype", "16");
            operators.put("/defs/operators/operatorlist/operator/password", "");
            operators.put("/defs/operators/operatorlist/operator/password_is_temporary", "false");
            operators.put("/defs/operators/operatorlist/operator/operator_exempt", "false");
            operators.put("/defs/operators/operatorlist/operator/preferences/locale", "");
            operators.put("/defs/operators/operatorlist/operator/preferences/startlocation", "");
            operators.put("/defs/operators/operatorlist/operator/roles/~definition", "/defs/operators/roles");
            operators.put("/defs/operators/operatorlist/operator/deviceids", "");
            operators.put("/defs/operators/roles/role", "");
            operators.put("/trees/config/roles/installer/~nodetype", "18");
            operators.put("/trees/config/roles/installer/~displayname", "Installer");
            operators.put("/trees/config/roles/installer/privilegelist/all", "true");
            operators.put("/trees/config/roles/installer/privilegelist/all/~key", "*");
            // the system settings the first-time setup writes (date and time formats, the
            // built-in gateway's CCN settings and configuration)
            // the commands of the web UI's command line: each child's name is a command, its value
            // the class that carries it out (com.callazo.green.web.command.ManualCommandGeneratorImpl)
            operators.put("/trees/config/system/manual_commands/addon", "com.callazo.green.web.command.Addon");
            operators.put("/trees/config/system/manual_commands/autopilot", "com.callazo.green.web.command.Autopilot");
            operators.put("/trees/config/system/manual_commands/copy", "com.callazo.green.web.command.Copy");
            operators.put("/trees/config/system/manual_commands/debug", "com.callazo.green.web.command.Debug");
            operators.put("/trees/config/system/manual_commands/go", "com.callazo.green.web.command.Go");
            operators.put("/trees/config/system/manual_commands/rebuild", "com.callazo.green.web.command.Rebuild");
            operators.put("/trees/config/system/manual_commands/reload", "com.callazo.green.web.command.Reload");
            operators.put("/trees/config/system/manual_commands/repairschedulecategories", "com.callazo.green.web.command.RepairScheduleCategories");
            operators.put("/trees/config/system/manual_commands/reportpdf", "com.callazo.green.web.command.ReportPdf");
            operators.put("/trees/config/system/manual_commands/restart", "com.callazo.green.web.command.Restart");
            operators.put("/trees/config/system/manual_commands/revert", "com.callazo.green.web.command.Revert");
            operators.put("/trees/config/system/manual_commands/set", "com.callazo.green.web.command.Set");
            operators.put("/trees/config/system/manual_commands/setpoints", "com.callazo.green.web.command.Setpoints");
            operators.put("/trees/config/system/manual_commands/showlogic", "com.callazo.green.web.command.ShowLogic");
            operators.put("/trees/config/system/manual_commands/shutdown", "com.callazo.green.web.command.Shutdown");
            operators.put("/trees/config/system/manual_commands/trends", "com.callazo.green.web.command.Trends");
            operators.put("/trees/config/system/manual_commands/updatedriver", "com.callazo.green.web.command.UpdateDriver");
            operators.put("/trees/config/system/manual_commands/zap", "com.callazo.green.web.command.Zap");
            operators.put("/trees/config/system/date_format", "1");
            operators.put("/trees/config/system/time_format", "1");
            operators.put("/trees/config/system/ccn_settings/use_metric", "false");
            operators.put("/trees/config/system/ccn_settings/ccn_time_broadcast", "false");
            operators.put("/trees/config/system/ccn_settings/embedded_driver_type", "bacnet");
            for (String prebuild : new String[]{"configuration", "baud_rate", "rotary_address", "gateway_ip_address", "bacnet_ip_address"})
                operators.put("/trees/config/system/prebuild/" + prebuild, "");
            // the geographic and network roots' pages in the web UI (lvl5): one static action whose
            // one view is the location page of a location without pages of its own
            operators.put("/trees/geographic/action-set/~definition", "/defs/actionsets/root");
            operators.put("/trees/network/action-set/~definition", "/defs/actionsets/root");
            operators.put("/defs/actionsets/root/lvl5/properties/~definition", "/defs/actions/properties");
            operators.put("/defs/actionsets/location/lvl5/properties/~definition", "/defs/actions/properties");
            operators.put("/defs/actions/properties/~processtype", "static");
            operators.put("/defs/actions/properties/~displayname", "Properties");
            operators.put("/defs/actions/properties/main/~nodetype", "44");
            operators.put("/defs/actions/properties/main/~displayname", "Properties");
            operators.put("/defs/actions/properties/main/default/~nodetype", "49");
            operators.put("/defs/actions/properties/main/default/~displayname", "Default");
            operators.put("/defs/actions/properties/main/default/view", "/_common/lvl5/default_area_graphic.jsp");
            operators.put("/defs/actions/properties/main/default/view/~nodetype", "45");
            operators.put("/defs/actions/properties/main/default/view/~displayname", "View");
            // the roots' page in the small-screen UI (wap): a view of the location drawn by the page
            // renderer servlet; a location without a view of its own shows its navigation (the
            // links to the locations below and above it), as do the roots' menus
            operators.put("/defs/actionsets/root/wap/properties/~definition", "/defs/actions/wapproperties");
            operators.put("/defs/actionsets/root/wap/navigation/~definition", "/defs/actions/navigation");
            operators.put("/defs/actionsets/root/wap/events/~definition", "/defs/actions/events");
            operators.put("/defs/actionsets/location/wap/navigation/~definition", "/defs/actions/navigation");
            operators.put("/defs/actions/navigation/~processtype", "static");
            operators.put("/defs/actions/navigation/~displayname", "Navigation");
            operators.put("/defs/actions/navigation/main/~nodetype", "44");
            operators.put("/defs/actions/navigation/main/default/~nodetype", "49");
            operators.put("/defs/actions/navigation/main/default/view", "/_common/servlet/wap/options");
            operators.put("/defs/actions/navigation/main/default/view/~nodetype", "45");
            operators.put("/defs/actions/navigation/main/default/view/~isservlet", "true");
            operators.put("/defs/actions/wapproperties/~processtype", "static");
            operators.put("/defs/actions/wapproperties/~displayname", "Properties");
            operators.put("/defs/actions/wapproperties/main/~nodetype", "44");
            operators.put("/defs/actions/wapproperties/main/~displayname", "Properties");
            operators.put("/defs/actions/wapproperties/main/default/~nodetype", "49");
            operators.put("/defs/actions/wapproperties/main/default/~displayname", "Default");
            operators.put("/defs/actions/wapproperties/main/default/view", "/_common/servlet/portable?display=_common/wap/location.xml");
            operators.put("/defs/actions/wapproperties/main/default/view/~nodetype", "45");
            operators.put("/defs/actions/wapproperties/main/default/view/~displayname", "View");
            operators.put("/defs/actions/wapproperties/main/default/view/~isservlet", "true");
            // the small-screen (wap) pages of a location: its events (alarms) action, whose view is
            // the events page
            operators.put("/defs/actionsets/location/wap/events/~definition", "/defs/actions/events");
            operators.put("/defs/actions/events/~processtype", "static");
            operators.put("/defs/actions/events/~displayname", "Events");
            operators.put("/defs/actions/events/main/~nodetype", "44");
            operators.put("/defs/actions/events/main/~displayname", "Events");
            operators.put("/defs/actions/events/main/default/~nodetype", "49");
            operators.put("/defs/actions/events/main/default/~displayname", "Default");
            operators.put("/defs/actions/events/main/default/view", "/_common/wap/events.jsp");
            operators.put("/defs/actions/events/main/default/view/~nodetype", "45");
            operators.put("/defs/actions/events/main/default/view/~displayname", "View");
            // the BACnet event states (key = the state's number) and the event categories events
            // are raised in ("unknown" stands for a category that is not listed)
            String[] states = {"normal", "Normal", "fault", "Fault", "offnormal", "Off-normal", "high_limit", "High limit",
                    "low_limit", "Low limit", "life_safety_alarm", "Life safety alarm"};
            for (int i = 0; i < states.length; i += 2) {
                String state = com.callazo.green.core.data.CoreNode.DBAD_PATH + "/BACnetEventState/" + states[i];
                operators.put(state + "/~key", String.valueOf(i / 2));
                operators.put(state + "/~displayname", states[i + 1]);
            }
            for (String[] category : new String[][]{{"general", "General"}, {"unknown", "Unknown"}}) {
                String path = "/trees/config/#eventcategories/" + category[0];
                operators.put(path + "/~displayname", category[1]);
                operators.put(path + "/normaliconurl/~url", "/_common/lvl5/graphics/main/blank.gif");
            }
            putNodes(operators);
        }
        addMissingDefinitions();
    }

    /** The prototypes the core clones (see defs.properties beside this class), in the store's own format. */
    static final String DEFINITIONS_RESOURCE = "defs.properties";

    /** Adds the nodes of the prototypes the core clones (DEFINITIONS_RESOURCE) that the store lacks. */
    private static void addMissingDefinitions() throws IOException {
        Properties props = new Properties();
        try (InputStream in = CoreDatabaseServer.class.getResourceAsStream(DEFINITIONS_RESOURCE)) {
            if (in == null)
                throw new IOException("No " + DEFINITIONS_RESOURCE + " beside " + CoreDatabaseServer.class.getName());
            props.load(in);
        }
        Map<String, String> missing = new TreeMap<String, String>();
        for (String path : props.stringPropertyNames()) {
            if (!nodes.containsKey(path))
                missing.put(path, props.getProperty(path));
        }
        if (!missing.isEmpty())
            putNodes(missing);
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
        List<String> added = new ArrayList<String>();
        for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
            if (!nodes.containsKey(path.substring(0, i))) {
                nodes.put(path.substring(0, i), "");
                added.add(path.substring(0, i));
            }
        }
        boolean isNew = nodes.put(path, value == null ? "" : value) == null;
        save();
        for (String addedPath : added)
            tellListeners(addedPath, true, false);
        tellListeners(path, isNew, false);
    }

    /**
     * Creates or changes many nodes (and their missing ancestors) and saves the store once.
     * Listeners are told of each node as putNode would.
     */
    public static synchronized void putNodes(Map<String, String> values) {
        checkAvailable();
        List<String> added = new ArrayList<String>();
        List<String> changed = new ArrayList<String>();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(values).entrySet()) {
            String path = entry.getKey();
            if (!path.startsWith("/"))
                throw new IllegalArgumentException("Node path must be absolute: " + path);
            for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
                if (!nodes.containsKey(path.substring(0, i))) {
                    nodes.put(path.substring(0, i), "");
                    added.add(path.substring(0, i));
                }
            }
            if (nodes.put(path, entry.getValue() == null ? "" : entry.getValue()) == null)
                added.add(path);
            else
                changed.add(path);
        }
        save();
        for (String path : added)
            tellListeners(path, true, false);
        for (String path : changed)
            tellListeners(path, false, false);
    }

    /** Told of every change of the store, in the thread that made it, while the store is locked. */
    public interface ChangeListener {
        /**
         * @param path    the node created, changed or removed (with every node below it)
         * @param added   whether the node is new
         * @param removed whether the node was removed
         */
        void nodeChanged(String path, boolean added, boolean removed);
    }

    private static final List<ChangeListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<ChangeListener>();

    public static void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    private static void tellListeners(String path, boolean added, boolean removed) {
        for (ChangeListener listener : listeners)
            listener.nodeChanged(path, added, removed);
    }

    /**
     * Reads the nodes below path again from a file of the store's own format (nodes.properties
     * itself, or another file holding that part of the tree): the nodes below path are replaced by
     * the file's nodes below path, and the store is saved. The node itself and its hidden child
     * "~mount" stay.
     * @throws IOException when the file cannot be read
     */
    public static synchronized void reload(String path, File file) throws IOException {
        checkAvailable();
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            props.load(in);
        }
        String prefix = path.equals("/") ? "/" : path + "/";
        String keep = prefix + "~mount";
        List<String> removed = new ArrayList<String>();
        for (String key : nodes.keySet()) {
            if (key.startsWith(prefix) && !key.equals(keep))
                removed.add(key);
        }
        nodes.keySet().removeAll(removed);
        List<String> added = new ArrayList<String>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(prefix) && !key.equals(keep)) {
                nodes.put(key, props.getProperty(key));
                added.add(key);
            }
        }
        save();
        for (String key : removed)
            tellListeners(key, false, true);
        for (String key : added)
            tellListeners(key, true, false);
    }

    /**
     * The nodes that have a child of that name (such as a hidden "~definition"), in path order,
     * each with the child's value.
     */
    public static synchronized Map<String, String> getNodesWithChild(String childName) {
        checkAvailable();
        String suffix = "/" + childName;
        Map<String, String> found = new TreeMap<String, String>();
        for (Map.Entry<String, String> entry : nodes.entrySet()) {
            String key = entry.getKey();
            if (key.endsWith(suffix) && key.length() > suffix.length())
                found.put(key.substring(0, key.length() - suffix.length()), entry.getValue());
        }
        return found;
    }

    /**
     * The orphans: nodes (not hidden ones) whose parent is missing from the store, as a store file
     * changed or cut short outside the server leaves them. In path order.
     */
    public static synchronized List<String> getOrphanPaths() {
        checkAvailable();
        List<String> orphans = new ArrayList<String>();
        for (String key : nodes.keySet()) {
            int slash = key.lastIndexOf('/');
            if (slash > 0 && key.charAt(slash + 1) != '~' && !nodes.containsKey(key.substring(0, slash)))
                orphans.add(key);
        }
        return orphans;
    }

    /**
     * Moves the node and all below it to another path (whose parent is made when missing), and
     * saves the store.
     * @throws CJRuntimeException when there is no such node or the new path is taken
     */
    public static synchronized void moveNode(String from, String to) {
        checkAvailable();
        if (!nodes.containsKey(from) || nodes.containsKey(to) || to.startsWith(from + "/"))
            throw new CJRuntimeException("Cannot move " + from + " to " + to);
        Map<String, String> moved = new TreeMap<String, String>();
        for (Map.Entry<String, String> entry : nodes.entrySet()) {
            if (entry.getKey().equals(from) || entry.getKey().startsWith(from + "/"))
                moved.put(to + entry.getKey().substring(from.length()), entry.getValue());
        }
        List<String> removed = new ArrayList<String>();
        for (String key : nodes.keySet()) {
            if (key.equals(from) || key.startsWith(from + "/"))
                removed.add(key);
        }
        nodes.keySet().removeAll(removed);
        for (int i = to.indexOf('/', 1); i > 0; i = to.indexOf('/', i + 1)) {
            if (!nodes.containsKey(to.substring(0, i)))
                moved.put(to.substring(0, i), "");
        }
        nodes.putAll(moved);
        save();
        for (String key : removed)
            tellListeners(key, false, true);
        for (String key : moved.keySet())
            tellListeners(key, true, false);
    }

    /** The nodes below the node (not the node itself), in path order, each with its value. */
    public static synchronized Map<String, String> getNodesBelow(String path) {
        checkAvailable();
        String prefix = path.equals("/") ? "/" : path + "/";
        return new TreeMap<String, String>(((TreeMap<String, String>) nodes).subMap(prefix, prefix + Character.MAX_VALUE));
    }

    /** Removes the node and every node below it, and saves the store; false when there was no such node. */
    public static synchronized boolean removeNode(String path) {
        checkAvailable();
        if (path.equals("/") || !nodes.containsKey(path))
            return false;
        String prefix = path + "/";
        nodes.keySet().removeIf(key -> key.equals(path) || key.startsWith(prefix));
        save();
        tellListeners(path, false, true);
        return true;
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
        // put straight in: an orphan (see getOrphanPaths) stays one
        nodes.put(idPath, String.valueOf(dbid));
        save();
        tellListeners(idPath, true, false);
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
