package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Watches of nodes, by their database ids, for one user of a session: a watcher (see
 * ChangeWatcher) is told of changes of the nodes it watches. Changes are taken from the node store
 * as they are made and told on one thread of their own ("ChangeWatchContext"), in the order they
 * were made; each batch of them is framed by ChangeSetWatcher.preChanges and postChanges.
 * <p>
 * A watch names the attributes it is told about (VALUE for the node's value, ChangeProperty
 * properties too); with none it is told only of deletion and moves, and when it is structural of
 * children added to or removed from the node. Hidden children "~key" of a node are its attributes.
 */
public class ChangeWatchContext {
    private static final CJTrace trace = new CJTrace(ChangeWatchContext.class);

    /** The contexts not closed yet. */
    private static final List<ChangeWatchContext> contexts = new CopyOnWriteArrayList<ChangeWatchContext>();
    private static final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    private static Thread dispatcher;

    private final CoreDataSession session;
    private final List<Watch> watches = new CopyOnWriteArrayList<Watch>();
    private final List<GlobalWatch> globalWatches = new CopyOnWriteArrayList<GlobalWatch>();
    private final List<ChangeSetWatcher> changeSetWatchers = new CopyOnWriteArrayList<ChangeSetWatcher>();

    private static final class Watch {
        final Object key;
        final Long dbid;
        /** The node's path, followed through moves. */
        volatile String path;
        /** Null for all attributes. */
        final Set<Object> attributes;
        final ChangeWatcher watcher;
        final boolean structural;

        Watch(Object key, Long dbid, String path, Set<Object> attributes, ChangeWatcher watcher, boolean structural) {
            this.key = key;
            this.dbid = dbid;
            this.path = path;
            this.attributes = attributes;
            this.watcher = watcher;
            this.structural = structural;
        }

        boolean wants(Object attribute) {
            return attributes == null || attributes.contains(attribute);
        }
    }

    private static final class GlobalWatch {
        final ChangeWatcherGlobal watcher;
        final Set<Object> properties;
        final boolean structural;

        GlobalWatch(ChangeWatcherGlobal watcher, Set<Object> properties, boolean structural) {
            this.watcher = watcher;
            this.properties = properties;
            this.structural = structural;
        }
    }

    /** A change of the node store, as the store told it. */
    private static final class StoreEvent {
        final String path;
        final boolean added;
        final boolean removed;

        StoreEvent(String path, boolean added, boolean removed) {
            this.path = path;
            this.added = added;
            this.removed = removed;
        }
    }

    private ChangeWatchContext(CoreDataSession session) {
        this.session = session;
    }

    /** A new context of watches for a user of the session; close it when done. */
    public static ChangeWatchContext getWatchContext(CoreDataSession session) {
        ChangeWatchContext context = new ChangeWatchContext(session);
        synchronized (ChangeWatchContext.class) {
            if (dispatcher == null) {
                CoreDatabaseServer.addChangeListener((path, added, removed) -> events.add(new StoreEvent(path, added, removed)));
                dispatcher = new Thread(ChangeWatchContext::dispatch, "ChangeWatchContext");
                dispatcher.setDaemon(true);
                dispatcher.start();
            }
        }
        contexts.add(context);
        return context;
    }

    /**
     * Watches the node of that database id.
     * @param key        given back to the watcher with each change
     * @param attributes the NodeAttributes and ChangeProperties to be told about (may be empty)
     * @param structural whether children added, removed or moved below it are told; a watch of an id
     *                   no node has is told nothing
     */
    public void addWatch(Object key, Long dbid, Set attributes, ChangeWatcher watcher, boolean structural) {
        add(key, dbid, attributes == null ? Collections.emptySet() : new HashSet<Object>(attributes), watcher, structural);
    }

    /** As addWatch, for every attribute and property of the node. */
    public void addWatchForAllAttributes(Object key, Long dbid, Set properties, ChangeWatcher watcher, boolean structural) {
        add(key, dbid, null, watcher, structural);
    }

    private void add(Object key, Long dbid, Set<Object> attributes, ChangeWatcher watcher, boolean structural) {
        try {
            watches.add(new Watch(key, dbid, session.getNode(dbid).getPath(), attributes, watcher, structural));
        } catch (CoreNotFoundException e) {
            trace.info("No node " + dbid + " to watch");
        }
    }

    /**
     * Tells the watcher of changes of every node it says are its own (isChangeMine), and when
     * structural of every node added (nodeAdd) or deleted.
     * @param properties the ChangeProperties it is told about besides the attributes
     */
    public void addGlobalWatchForAllAttributes(ChangeWatcherGlobal watcher, Set properties, boolean structural) {
        globalWatches.add(new GlobalWatch(watcher, properties == null ? Collections.emptySet() : new HashSet<Object>(properties), structural));
    }

    public void addChangeSetWatcher(ChangeSetWatcher watcher) {
        changeSetWatchers.add(watcher);
    }

    /** Whether the node is watched with the key. */
    public boolean isWatched(Object key, Long dbid) {
        for (Watch watch : watches) {
            if (same(watch.key, key) && watch.dbid.equals(dbid))
                return true;
        }
        return false;
    }

    /** Ends the key's watch of the node; with a null dbid all of the key's watches. */
    public void removeWatch(Object key, Long dbid) {
        for (Watch watch : watches) {
            if (same(watch.key, key) && (dbid == null || watch.dbid.equals(dbid)))
                watches.remove(watch);
        }
    }

    public void removeAllWatches() {
        watches.clear();
        globalWatches.clear();
    }

    /** Ends every watch of the context; its watchers are told nothing more. */
    public void close() {
        removeAllWatches();
        changeSetWatchers.clear();
        contexts.remove(this);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Tells the watchers of the nodes that their properties changed. */
    public static void propertyChanged(Collection<Change> changes) {
        events.add(new ArrayList<Change>(changes));
    }

    private static void dispatch() {
        while (true) {
            try {
                List<Object> batch = new ArrayList<Object>();
                batch.add(events.take());
                events.drainTo(batch);
                deliver(batch);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                trace.error("Change could not be told", e);
            }
        }
    }

    /** One change to tell one watcher. */
    private interface Call {
        void run();
    }

    @SuppressWarnings("unchecked")
    private static void deliver(List<Object> batch) {
        Map<ChangeWatchContext, List<Call>> calls = new LinkedHashMap<ChangeWatchContext, List<Call>>();
        for (ChangeWatchContext context : contexts) {
            List<Call> list = new ArrayList<Call>();
            for (Object event : batch) {
                if (event instanceof StoreEvent)
                    context.collect((StoreEvent) event, list);
                else
                    context.collect((List<Change>) event, list);
            }
            if (!list.isEmpty())
                calls.put(context, list);
        }
        for (Map.Entry<ChangeWatchContext, List<Call>> entry : calls.entrySet()) {
            // told under the context's lock: a user holding it while it changes nodes is told of
            // its own changes after it is done
            synchronized (entry.getKey()) {
                for (ChangeSetWatcher watcher : entry.getKey().changeSetWatchers)
                    watcher.preChanges();
                for (Call call : entry.getValue()) {
                    try {
                        call.run();
                    } catch (RuntimeException e) {
                        trace.error("A change watcher failed", e);
                    }
                }
                for (ChangeSetWatcher watcher : entry.getKey().changeSetWatchers)
                    watcher.postChanges();
            }
        }
    }

    private void collect(List<Change> changes, List<Call> list) {
        for (Change change : changes) {
            for (Watch watch : watches) {
                if (!watch.dbid.equals(change.dbid))
                    continue;
                List<ChangeProperty> wanted = new ArrayList<ChangeProperty>();
                for (ChangeProperty property : change.properties) {
                    if (watch.wants(property))
                        wanted.add(property);
                }
                if (!wanted.isEmpty())
                    list.add(() -> watch.watcher.propertyChange(watch.key, watch.dbid, wanted));
            }
            for (GlobalWatch global : globalWatches) {
                List<ChangeProperty> wanted = new ArrayList<ChangeProperty>(change.properties);
                wanted.retainAll(global.properties);
                if (!wanted.isEmpty())
                    list.add(() -> {
                        CoreNode node;
                        try {
                            node = nodeOf(session.getNode(change.dbid).getPath());
                        } catch (CoreNotFoundException e) {
                            return;
                        }
                        if (node != null && global.watcher.isChangeMine(change.dbid, node, Collections.<NodeAttribute>emptyList()))
                            global.watcher.propertyChange(null, change.dbid, wanted);
                    });
            }
        }
    }

    private void collect(StoreEvent event, List<Call> list) {
        String name = event.path.substring(event.path.lastIndexOf('/') + 1);
        String parentPath = parentOf(event.path);
        if (name.startsWith("~")) {
            if (name.equals("~dbid")) {
                if (event.added)
                    collectMove(parentPath, list);
                return;
            }
            if (name.equals("~nextdbid") || parentPath == null)
                return;
            collectAttribute(parentPath, NodeAttribute.lookup(name.substring(1)), list);
            return;
        }
        if (event.removed) {
            for (Watch watch : watches) {
                if (watch.path.equals(event.path) || watch.path.startsWith(event.path + "/")) {
                    watches.remove(watch);
                    list.add(() -> watch.watcher.nodeDelete(watch.key, watch.dbid));
                } else if (watch.structural && watch.path.equals(parentPath)) {
                    list.add(() -> watch.watcher.childChange(watch.key, watch.dbid));
                }
            }
            for (GlobalWatch global : globalWatches) {
                if (global.structural)
                    list.add(() -> global.watcher.nodeDelete(null, null));
            }
            return;
        }
        if (event.added) {
            for (Watch watch : watches) {
                if (watch.structural && watch.path.equals(parentPath))
                    list.add(() -> watch.watcher.childAdd(watch.key, watch.dbid, dbidOf(event.path)));
            }
            for (GlobalWatch global : globalWatches) {
                if (global.structural)
                    list.add(() -> {
                        Long dbid = dbidOf(event.path);
                        CoreNode node = nodeOf(event.path);
                        if (dbid != null && node != null && global.watcher.isChangeMine(dbid, node, Collections.<NodeAttribute>emptyList()))
                            global.watcher.nodeAdd(dbid);
                    });
            }
            return;
        }
        collectAttribute(event.path, CoreNodeConstants.VALUE, list);
    }

    private void collectAttribute(String nodePath, NodeAttribute attribute, List<Call> list) {
        List<NodeAttribute> changed = Collections.singletonList(attribute);
        for (Watch watch : watches) {
            if (watch.path.equals(nodePath) && watch.wants(attribute))
                list.add(() -> watch.watcher.nodeAttrChange(watch.key, watch.dbid, changed));
        }
        for (GlobalWatch global : globalWatches) {
            list.add(() -> {
                Long dbid = dbidOf(nodePath);
                CoreNode node = nodeOf(nodePath);
                if (dbid != null && node != null && global.watcher.isChangeMine(dbid, node, changed))
                    global.watcher.nodeAttrChange(null, dbid, changed);
            });
        }
    }

    /** A node got a database id at nodePath: when it is a watched node, that node was moved there. */
    private void collectMove(String nodePath, List<Call> list) {
        Long dbid = dbidOf(nodePath);
        if (dbid == null)
            return;
        for (Watch watch : watches) {
            if (!watch.dbid.equals(dbid) || watch.path.equals(nodePath))
                continue;
            watch.path = nodePath;
            Long toParent = dbidOf(parentOf(nodePath));
            list.add(() -> watch.watcher.nodeMove(watch.key, watch.dbid, toParent));
            for (Watch parentWatch : watches) {
                if (parentWatch.structural && parentWatch.path.equals(parentOf(nodePath)))
                    list.add(() -> parentWatch.watcher.childMove(parentWatch.key, parentWatch.dbid, dbid));
            }
        }
    }

    private static String parentOf(String path) {
        if (path.equals("/"))
            return null;
        int slash = path.lastIndexOf('/');
        return slash == 0 ? "/" : path.substring(0, slash);
    }

    /** The node's database id; null when the node is gone (or the store stopped). */
    private static Long dbidOf(String path) {
        try {
            if (path == null || (!path.equals("/") && CoreDatabaseServer.getNodeValue(path) == null))
                return null;
            return CoreDatabaseServer.getDbid(path);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private CoreNode nodeOf(String path) {
        try {
            return session.getRoot().nodeAt(path);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
