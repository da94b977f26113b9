/*
 * Keeps a server-side cache of tree items for one or more named trees that share one data access
 * layer, and queues TreeNode and TreeError messages (add, delete, move, update, expand) that a
 * client collects through retrieveUpdates. Each cache item mirrors a DataEntry and sits in a Bag
 * indexed by dbid, link and parentid. defineTree validates a tree's configuration and loads its
 * root and first level of children. retrieveChildren expands nodes on demand, and add, delete,
 * move, reload, updateHasChildren and updateContent respond to data changes reported for
 * registered items. Displacers can make a node transparent or displaced, so the view parent stored
 * in "parentid" can differ from the cache parent. Most public methods lock this instance, and the
 * cache, update queue and resort set change only under that lock, with sibling reordering
 * postponed until retrieveUpdates runs resort.
 */
package com.callazo.green.web.trees;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.ajax.bean.Content;
import com.callazo.green.web.ajax.bean.TreeError;
import com.callazo.green.web.ajax.bean.TreeNode;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataExpression;
import com.callazo.green.web.jsp.tags.tree.CoreSortHandler;
import com.callazo.green.web.util.Bag;
import com.callazo.green.web.util.Item;
import com.callazo.green.web.util.ItemRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.AndPredicate;

public class TreeFamily {

    private static final CJTrace trace = new CJTrace(TreeFamily.class);

    /**
     * A single shared instance that becomes the sortHandler of every defined tree. It supplies
     * each item's "sort" attribute, which MetaComparator compares.
     */
    private static final CoreSortHandler DEFAULT_SORT_HANDLER = new CoreSortHandler();

    private DataAccessLayer dataAccess;

    /**
     * Holds the configuration of one defined tree. filter is the version of unboundFilter that the
     * data access layer binds. visibleChildFilter is set only when a "visible" behavior exists.
     * displacers decide transparency and displacement. handlers collects content, behavior and
     * sort handlers so registerItem can register their change expressions.
     */
    private class BaseTree {
        String name;
        String source;
        Object rootId;
        Predicate filter;
        Predicate unboundFilter;
        List contentHandlers;
        Map behaviors;
        TreeEffects treeEffects;
        ContentHandler sortHandler;
        ContentHandler visibleHandler;
        Predicate visibleChildFilter;
        List<TreeNodeDisplacer> displacers = new ArrayList<TreeNodeDisplacer>();
        List handlers;
    }

    /**
     * Keyed by tree id. getTree returns null for an id that was never defined, and most callers
     * dereference the result directly, so they need a defined id.
     */
    private Map<String, BaseTree> trees = new HashMap<String, BaseTree>();

    /**
     * Holds the items of every tree. The dbid, link and parentid indexes serve findAllItems,
     * getItemFromEntry and getViewChildren. reset rebuilds it with the same three indexes.
     */
    private Bag serverCache;

    /**
     * Holds TreeNode and TreeError objects in the order they were queued. retrieveUpdates copies
     * and clears it, and reset clears it.
     */
    private final List updateQue = new ArrayList();
    /**
     * Holds item ID strings of view parents. Because it is a set, marking the same parent several
     * times produces one resort pass.
     */
    HashSet parentsNeedingResort = new HashSet(); // queue of parents to resort
    private MetaComparator metaComparator;

    public TreeFamily(DataAccessLayer dataAccess) {
        this(dataAccess, LanguageManager.getSystemLocale());
    }

    /**
     * The locale is used only by MetaComparator, for its string-with-numbers comparison of sort
     * values.
     */
    public TreeFamily(DataAccessLayer dataAccess, Locale locale) {
        this.dataAccess = dataAccess;
        serverCache = new Bag();
        serverCache.createIndexOn("dbid");
        serverCache.createIndexOn("link");
        serverCache.createIndexOn("parentid");
        metaComparator = new MetaComparator(locale);
    }

    /**
     * The checks run in this order: id, duplicate id, root path, then a non-empty handler list.
     * behaviors must be non-null because its entries are read without a check. The tree is stored
     * in the map before initializeTree runs, because initializeTree looks the tree up by id, so a
     * tree whose initialization throws stays defined.
     */
    public void defineTree(String treeId, String rootPath, Predicate filter, List contentHandlers, Map behaviors, TreeEffects treeEffects) throws CJException {
        synchronized (this) {
            if (treeId == null)
                throw new CJException("cannot define a tree without an id");

            if (trees.containsKey(treeId))
                throw new CJException("duplicate tree id");

            if (rootPath == null)
            {
                throw new CJException("cannot define a tree without knowing how to find its root");
            }

            if (contentHandlers == null || contentHandlers.isEmpty())
                throw new CJException("cannot define a tree without knowing what content to provide");

            // With no filter given, the unbound predicate returns false for every object. Binding
            // it is left to dataAccess.bindFilter.
            if (filter == null) {
                filter = new Predicate() {
                    public boolean evaluate(Object o) {
                        return false;
                    }
                };
            }

            ContentHandler sortHandler = DEFAULT_SORT_HANDLER;

            BaseTree tree = new BaseTree();
            tree.name = treeId;
            tree.source = rootPath;
            tree.unboundFilter = filter;
            tree.filter = dataAccess.bindFilter(filter);
            tree.sortHandler = sortHandler;
            tree.contentHandlers = contentHandlers;
            tree.behaviors = behaviors;
            tree.treeEffects = treeEffects;

            // The visible behavior is combined with the tree filter, so getHasChildren counts only
            // children that pass the filter and whose visible handler yields TRUE.
            tree.visibleHandler = (ContentHandler)behaviors.get("visible");
            if (tree.visibleHandler != null) {
                tree.visibleChildFilter = new AndPredicate(tree.filter, new ContentFilter(tree.visibleHandler));
            }

            // Order matters here. getDisplacedChildren gives earlier displacers priority, so
            // displacers from treeEffects rank above the transparency displacer, which is appended
            // last.
            if (treeEffects != null)
                tree.displacers.addAll(treeEffects.getDisplacers());

            ContentHandler transparencyHandler = (ContentHandler)behaviors.get("transparent");
            if (transparencyHandler != null)
                tree.displacers.add(new TransparentNodeDisplacer(transparencyHandler));

            // registerItem uses this combined list to register the change expressions of every
            // handler for each new cache item.
            List handlers = new ArrayList();
            handlers.addAll(tree.contentHandlers);
            handlers.addAll(tree.behaviors.values());
            handlers.add(tree.sortHandler);
            tree.handlers = handlers;

            trees.put(treeId,tree);

            initializeTree(treeId);
        }
    }

    private BaseTree getTree(String treeName) {
        return trees.get(treeName);
    }

    /**
     * Looks the tree up through the item's "treeid" attribute, which createCacheItem sets on every
     * item.
     */
    private BaseTree getTree(Item item) {
        return trees.get(getTreeId(item));
    }

    public boolean hasTree(String treeName) {
        return getTree(treeName) != null;
    }

    /**
     * Returns this tree's cached item for the root entry, because the lookup is strict. It returns
     * null when the root path is absent, when the root is not cached (for example because the
     * filter rejected it), or when the path query fails.
     */
    public Item getTreeRoot(String treeName) {
        try {
            String rootPath = getTree(treeName).source;
            if (rootPath == null) {
                return null;
            }
            DataEntry treeRoot = dataAccess.queryByPath(rootPath);
            return getItemFromEntry(treeRoot, treeName, true);

        } catch (CJException e) {
            trace.error(getFamilyString()+"- could not find root of tree " + treeName);
            return null;
        }
    }

    public void close() {
        dataAccess.close();
    }

    /**
     * Pending messages are cleared first, so the delete messages for the old roots are the first
     * entries of the next batch. Roots are looked up before the cache is emptied, because
     * getTreeRoot searches the cache. Change registrations are dropped before the trees are
     * rebuilt, so only the new items get registered again.
     */
    public void reset() {
        synchronized (this) {
            updateQue.clear();
            parentsNeedingResort.clear();

            // find all the roots and delete them
            for (BaseTree tree : trees.values()) {
                Item root = getTreeRoot(tree.name);
                if (root != null) {
                    addUpdate(createMessage(root, "delete"));
                }
            }

            serverCache.empty();
            serverCache = new Bag();
            serverCache.createIndexOn("dbid");
            serverCache.createIndexOn("link");
            serverCache.createIndexOn("parentid");

            dataAccess.unregisterAll();

            // Re-initialization runs under the same lock. A failing tree is logged and the others
            // still initialize.
            for (BaseTree tree : trees.values()) {
                try {
                    initializeTree(tree.name);
                } catch (CJException e) {
                    CoreProduct.logFault("Failed to reset treefamily", e);
                }
            }
        }
    }

    /**
     * Counts queued messages without running resort, so move messages that the next
     * retrieveUpdates would generate are not included.
     */
    public int getUpdateCount() {
        synchronized (this) {
            return updateQue.size();
        }
    }

    /**
     * Returns true only when the tree has a root path, the root entry can be queried, and the
     * bound filter accepts it. It neither reads nor changes the cache.
     */
    public boolean isTreeViewable(String treeId){
        String rootPath = getTree(treeId).source;
        if (rootPath != null) {
            try {
                DataEntry treeRoot = dataAccess.queryByPath(rootPath);
                if (!getTree(treeId).filter.evaluate(treeRoot)) {
                    return false;
                }

            } catch (CJException e) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds the root item, queues its "add" message before any child messages, and then loads the
     * first level of children. If the filter rejects the root, nothing is cached or queued and no
     * exception is thrown. A ZombieException leaves the tree defined with no cached root.
     */
    private void initializeTree(String treeId) throws CJException {
        try {
            String rootPath = getTree(treeId).source;
            if (rootPath != null) {
                if (trace.detail)
                    trace.info(getFamilyString() + " initializing tree " + treeId);

                DataEntry treeRoot = dataAccess.queryByPath(rootPath);

                if (getTree(treeId).filter.evaluate(treeRoot)) {

                    // The root item is created under the Bag's contents item, so the root's cache
                    // parent is that contents item rather than another tree item.
                    Item bagRoot = serverCache.getContents();

                    getTree(treeId).rootId = treeRoot.getId();

                    Item treeRootItem = createCacheItem(treeRoot, bagRoot, treeId);

                    // create the local root message add it to the que
                    TreeNode container = createDetailedMessage(treeRootItem, treeRoot, "add");
                    addUpdate(container);

                    // now retrieve all the children
                    retrieveChildren(treeRootItem);

                    // retrieveChildren returns early without setting this flag when the root has
                    // no children, so setting it here marks the root as expanded in every case.
                    treeRootItem.setAttribute("requestedChildren", Boolean.TRUE);
                }

            } else {
                throw new CJException("No root path found for tree with id " + treeId);
            }
        } catch(CoreDataSession.ZombieException zombie) {
            // ignore
        }
    }

    /**
     * Expands a node exactly once and queues messages for its visible children. A transparent item
     * is first replaced by its view parent, because the client sees only view parents. Children
     * already cached under this view parent get their sort values refreshed and are re-sorted, and
     * otherwise they are built from the data. The lock is reentrant, so the auto-expand recursion
     * into the same method does not block.
     */
    public void retrieveChildren(Item parentItem) throws CJException {
        synchronized (this) {

            parentItem = getViewItem(parentItem);

            if (getHasRequestedChildren(parentItem)) {
                return;  // if children were already requested, we are finished
            }

            DataEntry parent = getEntry(parentItem);

            BaseTree tree = getTree(parentItem);

            // FIXME: What if a displaced node happens to be the last node in the tree?
            //   to fix this, we could propagate "onRetrieveChildren" up to an ancestor that is not a displaced node
            //   that is, up until getViewParent(parentItem).isRoot()

            if (tree.treeEffects != null)
                tree.treeEffects.onRetrieveChildren(parentItem);

            if (trace.detail)
                    trace.info(getFamilyString() + " retrievingChildren of " + parent.getPath() + " in tree " + tree.name);


            // The cache's parentid index finds children whose view parent is this item, including
            // displaced ones cached elsewhere. Transparent items are excluded.
            List<Item> children = getViewChildren(parentItem, false /* false: get all children */);
            if (children.size() == 0) {
                // if we don't get any children then we need to create the children and their parentage
                children = createChildren(parentItem, parent, tree);
            } else {
                ContentHandler sortHandler = getTree(parentItem).sortHandler;
                // update the sort values for each child item if something, somewhere has changed
                for (Item childItem : children) {
                    try {
                        DataEntry childEntry = getEntry(childItem);
                        // set the sort attribute
                        Object sortValue = sortHandler.getData(childEntry, childItem);
                        Object oldValue = childItem.getAttribute("sort");
                        if (trace.verbose && !sortValue.equals(oldValue)) {
                            trace.info(getFamilyString() + "- old sort values did need updating: old=" + oldValue + " new=" + sortValue);
                        }
                        childItem.setAttribute("sort", sortValue);
                    } catch (CJException e) {
                        trace.error(getFamilyString() + " - Could not update SORT attribute", e);
                    }
                }

                try {
                    Collections.sort(children, metaComparator);
                } catch (IllegalArgumentException e) {
                    trace.error("Comparison method violates its general contract.", e);
                    CoreProduct.logFault("Comparison method violates its general contract",e);
                }
            }

            // check for no children
            if (children.size() == 0) {
                return;
            }

            // queue the messages for all the children
            String prev = null;
            for (Item item : children)
            {
                DataEntry entry = getEntry(item);

                setSiblingId(item, prev);
                TreeNode msg = addItemToView(item, entry, tree);

                // check for auto expand node and trigger it
                if (msg.getAutoExpand() != null && msg.getAutoExpand() == Boolean.TRUE) {
                    if (!isTransparent(item)) {
                        retrieveChildren(item);
                        addUpdate(createMessage(item, "expand"));
                    }
                }
                prev = item.getID().toString();
            }
            // The flag is set after the loop, so a nested retrieveChildren on a child cannot
            // return early for this parent midway.
            parentItem.setAttribute("requestedChildren", Boolean.TRUE);
        }
    }

    /**
     * hasChildren is stored before the message is built, because createDetailedMessage reads that
     * attribute. The children created at the end are not returned. They exist only so that later
     * expansions and existence checks find them cached.
     */
    private TreeNode addItemToView(Item item, DataEntry entry, BaseTree tree) throws CJException {
        item.setAttribute("hasChildren", getHasChildren(entry, tree.name));

        // build and add a detailed message for the child
        TreeNode msg = createDetailedMessage(item, entry, "add");

        if (trace.verbose){
            trace.info(getFamilyString() + "- addItemToView item:"+item.getID()+"="+entry.getPath() + " to parent: " + msg.getParentId()
                + " prev: " + msg.getPreceeding_sibling() + " with sort "+ item.getAttribute("sort"));
        }
        addUpdate(msg);

        // now go ahead and create the items children
        //  this forces a children for any children who should have children. If we did not do this
        //  then we would always need toretrieveChildren to see if something existed
        //   NOTE: THIS LINE CHANGES THE TREE ROOT CHILDREN COLLECTION MID STREAM
        createChildren(item, entry, tree);
        return msg;
    }

    /**
     * Works in two passes. The first caches every filtered data child, reusing an item already
     * under this cache parent, but returns only children that are neither transparent nor
     * displaced. Transparent children stay cached under this parent. The second pass takes the
     * children that displacers assign to this parent, and the tree filter is applied to them
     * explicitly.
     */
    private List<Item> createChildren(Item parentItem, DataEntry parent, BaseTree tree) throws CJException {
        // Add all inview database children to the children list
        List<DataEntry> childEntries = dataAccess.getFilteredChildren(parent, tree.filter);
        List<Item> children = new ArrayList<Item>();
        for (Iterator iter = childEntries.iterator(); iter.hasNext();) {
            DataEntry childEntry = (DataEntry)iter.next();
            Item childItem = getChild(parentItem, childEntry.getId());

            if (childItem == null) {
                childItem = createCacheItem(childEntry, parentItem, tree.name);
                if (trace.verbose)
                    trace.info(getFamilyString() + "- createCacheItem child: "+ childItem.getID() + "=" + childEntry + " - parent:"+parentItem.getID());
            }

            if (!isTransparent(childEntry,tree) && !isDisplaced(childEntry,tree)) {
                children.add(childItem);
            }
        }

        // Add all the displaced db children to the children list
        List<DataEntry> displacedChildEntries = getDisplacedChildren(parent, tree);
        for (Iterator iter = displacedChildEntries.iterator(); iter.hasNext();) {
            DataEntry childEntry = (DataEntry)iter.next();
            if (tree.filter.evaluate(childEntry)) {
                // buildParentage attaches the displaced entry to an existing cached chain of its
                // data ancestors. When it returns null, the item is created here instead.
                Item childItem = buildParentage(parentItem, childEntry, tree);
                if (childItem == null) {
                    // create the child
                    Item visibleParentItem = parentItem;
                    // A transparent parent is never shown, so an opaque displaced child is
                    // attached to the nearest non-transparent ancestor instead.
                    if (isTransparent(visibleParentItem) && !isTransparent(childEntry, tree)) {
                        visibleParentItem = findViewParent(parentItem, parentItem);
                    }
                    childItem = createCacheItem(childEntry, visibleParentItem, tree.name);
                    if (trace.verbose)
                        trace.info(getFamilyString() + "- added displaced node = "+ childEntry + " - child: "+ childItem.getID() + " parent:"+visibleParentItem.getID());
                }
                children.add(childItem);
            }
        }

        // sort them
        try {
            Collections.sort(children, metaComparator);
        } catch (IllegalArgumentException e) {
            trace.error("Comparison method violates its general contract.", e);
            CoreProduct.logFault("Comparison method violates its general contract",e);
        }

        return children;
    }

    /**
     * Returns null when the entry is already cached under a different cache parent than
     * masterParentItem. Returns the entry's existing item when it is cached under
     * masterParentItem. Otherwise it climbs data parents until one is cached in this tree and
     * creates the missing links from the top down. Example: entry E with data parent P and cached
     * grandparent C gives parentage [E, P], reversed to [P, E], so P is created under C and E
     * under P. It returns null if no data ancestor is cached.
     */
    private Item buildParentage(Item masterParentItem, DataEntry entry, BaseTree tree) {
        // traverse up the chain of parents until we find our first cache item
        DataEntry parentEntry = entry;
        List<DataEntry> parentage = new ArrayList<DataEntry>();
        Item parentItem = getItemFromEntry(parentEntry, tree.name, true);
        if (parentItem != null && !parentItem.getParent().equals(masterParentItem)) {
            return null;
        }
        while (parentEntry != null && parentItem == null) {
            parentage.add(parentEntry);
            parentEntry = dataAccess.getParent(parentEntry);
            if (parentEntry != null) {
                parentItem = getItemFromEntry(parentEntry, tree.name, true);
            }
        }
        Collections.reverse(parentage);

        // now build up the chain of parents
        if (parentItem != null) {
            for (DataEntry dataEntry : parentage) {
                Item parent = parentItem;
                if (!parentItem.hasChildren() || (getChild(parentItem, dataEntry.getId()) == null)) {
                    parentItem = createCacheItem(dataEntry, parentItem, tree.name);
                    if (trace.verbose)
                        trace.info(getFamilyString() + "- added parentage node " + dataEntry + " - child: " + parentItem.getID() + " parent:"+parent.getID());
                }
            }
            return parentItem;
        } else {
            return null;
        }
    }

    /**
     * Transparency only ever comes from displacers, so a tree without displacers skips the query.
     * createCacheItem calls back here for each transparent item it creates, so chains of
     * transparent descendants are cached depth-first.
     */
    private void createTransparentDescendants(Item parentItem, DataEntry entry, BaseTree tree) {
        if (tree.displacers.size() > 0) {
            List children = dataAccess.getFilteredChildren(entry, tree.filter);
            for (Iterator iterator = children.iterator(); iterator.hasNext();) {
                DataEntry childEntry = (DataEntry) iterator.next();
                if (isTransparent(childEntry,tree)) {
                    Item item = createCacheItem(childEntry, parentItem, tree.name);
                    if (trace.verbose)
                        trace.info(getFamilyString() + "- added transparent node = "+ childEntry + " - " + item.getID());
                }
            }
        }
    }

    /**
     * Looks up the parentid index with the item ID string, so the result is the item's view
     * children rather than its cache children. With bailOnFirst the first opaque match is returned
     * unsorted, which is enough for an existence check.
     */
    private List getViewChildren(Item parentItem, boolean bailOnFirst) {
        synchronized (this) {
            Object[] objs = serverCache.getByIndex("parentid", parentItem.getID().toString());
            if (objs == null) return Collections.EMPTY_LIST;

            List<Item> children = new ArrayList<Item>();

            for (int i = 0; i < objs.length; i++) {
                Item item = (Item) objs[i];
                if (!isTransparent(item)) {
                    children.add(item);
                    if (bailOnFirst) return children;
                }
            }

            try {
                Collections.sort(children, metaComparator);
            } catch (IllegalArgumentException e) {
                trace.error("Comparison method violates its general contract.", e);
                CoreProduct.logFault("Comparison method violates its general contract",e);
            }

            return children;
        }
    }

    /**
     * Scans the filtered children in order and expands the branch to the first one whose visible
     * and selectable behaviors are both true (true by default when a behavior is missing or yields
     * null). If none qualifies, the search repeats below the first child only, so it descends
     * along first children. A CJException is thrown when nothing accessible is reached.
     */
    public Item getFirstAccessibleChild(DataEntry parent, String treeId) throws CJException {
        synchronized(this) {
            BaseTree tree = getTree(treeId);

            Item childItem = null;
            DataEntry firstChild = null;
            boolean found = false;

            List children = dataAccess.getFilteredChildren(parent, tree.filter);
            for(Iterator iter = children.iterator(); iter.hasNext(); ) {
                DataEntry child = (DataEntry)iter.next();
                if (firstChild == null)
                    firstChild = child;
                if (getBehavior("visible", tree.name, null, child, true) &&
                    getBehavior("selectable", tree.name, null, child, true)) {
                    found = true;
                    childItem = requestBranch(tree.name, child.getPath());
                    break;
                }
            }

            if (!found && firstChild != null) {
                childItem = getFirstAccessibleChild(firstChild, treeId);
            }

            if (childItem == null)
                throw new CJException("Unable to find a location that is accessible for this user");

            return childItem;
        }
    }

    /**
     * An entry id is first matched against items' own dbid. Only when nothing matches are items
     * whose "link" holds that id returned. An id matching neither yields an empty array.
     */
    protected Item[] findAllItems(Object dbid) {
        synchronized (this) {

            Object[] objs = serverCache.getByIndex("dbid", dbid);
            if (objs == null || objs.length < 1)
                objs = serverCache.getByIndex("link", dbid);
            if (objs == null) return new Item[0];
            Item[] items = new Item[objs.length];
            System.arraycopy(objs, 0, items, 0, items.length);
            return items;
        }
    }

    /**
     * Matches against the cache parent from getParent. getViewChild is the counterpart that
     * matches the view parent.
     */
    private Item getChild(Item parentItem, Object childDbid) {
        synchronized (this) {
            // check for existence in tree as an original
            Item[] potentialChildren = findAllItems(childDbid);


            for (int i = 0; i < potentialChildren.length; i++) {
                Item item = potentialChildren[i];
                Item parent = item.getParent();
                if (parentItem.getID().equals(parent.getID())){
                    return item;
                }
            }
            return null;
        }
    }

    private List<Item> getChildren(Item parentItem) {
        synchronized (this) {
            List children;
            children = parentItem.getChildren();
            return children;
        }
    }

    /**
     * Finds the item among its view parent's sorted view children. Returns null when the item
     * comes first, is absent from that list, or has no view parent.
     */
    public String calculatePrevSibling(Item item) {
        synchronized (this) {
            Item parent = getViewParent(item);
            if (parent != null) {
                List<Item> children = getViewChildren(parent, false);
                Item prevChild = null;
                for (Item child: children) {
                    if (child.getID().equals(item.getID())){
                        if (prevChild == null)
                            return null;
                        return prevChild.getID().toString();
                    }
                    prevChild = child;
                }
                return null;
            }
            return null;
        }
    }

    public Item getItem(String key) {
        synchronized (this) {
            return serverCache.getItem(key);
        }
    }

    /**
     * Queries through getEntryId, so an item carrying "link" resolves to the linked entry rather
     * than to its own dbid.
     */
    public DataEntry getEntry(Item item) throws CJException {
        synchronized (this) {
            return dataAccess.queryById(getEntryId(item));
        }
    }

    private String getTreeId(Item item) {
        return item.getAttribute("treeid").toString();
    }

    private String getParentId(Item item) {
        return (String)item.getAttribute("parentid");
    }

    private void setParentId(Item item, Item parent) {
        if (parent != null)
            item.setAttribute("parentid", parent.getID().toString());
    }

    /**
     * The Item overload ignores a null sibling and keeps the stored value, while the String
     * overload below stores null and clears it.
     */
    private void setSiblingId(Item item, Item sibling) {
        if (sibling != null)
            item.setAttribute("preceeding_sibling", sibling.getID().toString());
    }

    private void setSiblingId(Item item, String sibling) {
        item.setAttribute("preceeding_sibling", sibling);
    }

    private String getSiblingId(Item item) {
        return (String)item.getAttribute("preceeding_sibling");
    }

    /**
     * The "link" attribute is set only for virtual entries, so every other item resolves to its
     * own dbid.
     */
    public Object getEntryId(Item item) {
        if (item.hasAttribute("link"))
            return item.getAttribute("link");
        else
            return item.getAttribute("dbid");
    }

    /**
     * Responds to a new data child under a cached parent. A parent that is no longer in the cache
     * is unregistered and false is returned. The child is added only when the filter accepts it
     * and no item for it sits under this cache parent yet. Returns true when at least one item
     * reached the client view.
     */
    public boolean add(Item parentItem, DataEntry childEntry) {
        synchronized (this) {

            if (getItem(parentItem.getID().toString()) == null) {
                unregisterItem(parentItem);
                return false;
            }

            boolean added = false;
            BaseTree tree = getTree(parentItem);

            if (tree.filter.evaluate(childEntry) && (getChild(parentItem, childEntry.getId()) == null)) {

                Item newadd = createCacheItem(childEntry, parentItem, tree.name);
                if (trace.verbose)
                    trace.info(getFamilyString() + "- added node = " + childEntry + " - child: " + newadd.getID() + " parent:" + parentItem.getID());

                List<Item> children = new ArrayList<Item>();
                // A transparent item is never shown, so the children it exposes take its place as
                // the items to announce.
                if (isTransparent(newadd)) {
                    if (trace.detail)
                        trace.info(getFamilyString() + " - added transparent child for " + parentItem.getID() + " and " + childEntry.getId() + " - " + childEntry.getPath());
                    try {
                        children = createChildren(newadd, childEntry, tree);
                    } catch (CJException e) {
                        trace.error(getFamilyString() + " - failed to create children for transparent node " + parentItem.getID() + " and " + childEntry.getId() + " - " + childEntry.getPath(), e);
                    }
                } else {
                    children.add(newadd);
                }

                // check to see if item is added to the view
                for (Item child : children) {
                    Item viewParentItem = getViewParent(child);
                    // A child is announced only if its view parent was expanded or is the cache
                    // root. Otherwise it stays cached until retrieveChildren shows it.
                    boolean updateClient = getHasRequestedChildren(viewParentItem) || viewParentItem.isRoot();
                    if (updateClient) {
                        // now add to the que
                        markForResort(parentItem);

                        try {
                            addItemToView(child, getEntry(child), tree);
                            added = true;
                        } catch (CJException e) {
                            trace.error(getFamilyString() + " - failed to add child for " + parentItem.getID() + " and " + childEntry.getId() + " - " + childEntry.getPath(), e);
                        }
                    }
                }
            }
            // Adding a child can change whether the parent itself is transparent. Failures here
            // are ignored and do not affect the result.
            try {
                updateTransparent(parentItem, getEntry(parentItem));
            } catch (CJException e) {
            }
            return added;
        }
    }

    /**
     * The item is unregistered from change notification first. Whether it is in view is computed
     * before it leaves its parent, since isInView follows the view parent. An item with no view
     * parent always gets a delete message. Its descendants are left alone, because deleteBranch
     * removes them first. Always returns true.
     */
    public boolean delete(Item item) {
        synchronized (this) {
            unregisterItem(item);

            Item parent = item.getParent();
            Item viewParent = getViewParent(item);
            boolean inView = viewParent == null || isInView(item);

            if (parent != null) {
                try {
                    updateTransparent(parent, getEntry(parent));
                } catch (CJException e) {
                    if (trace.verbose)
                        trace.info(getFamilyString() + "- failed to update transparent value on deleted node's parent: " + parent.getID() + " " + e);
                }
                if (trace.verbose)
                    trace.info(getFamilyString() + "- deleted = child: "+ item.getID() + " parent:"+parent.getID());

                // Removes the child from its cache parent by its dbid string, the attribute named
                // when createCacheItem put it under that parent.
                parent.del(item.getAttribute("dbid").toString());
            }
            if (inView) {
                addUpdate(createMessage(item, "delete"));
            }
        }
        return true;
    }

    /**
     * Responds after an entry has moved in the data. With no data parent the entry has left the
     * tree, so its branch is deleted, the old view parent's hasChildren flag is refreshed, and
     * false is returned. Otherwise the target is the first cached item of the new data parent in
     * this tree whose view item is expanded and whose filter accepts the entry. It returns true
     * even when reparentItem ends up deleting the branch.
     */
    public boolean move(Item movedItem){
        synchronized (this) {
            if (getItem(movedItem.getID().toString()) == null) {
                unregisterItem(movedItem);
                return false;
            }

            try {
                BaseTree tree = getTree(movedItem);
                DataEntry movedEntry = getEntry(movedItem);
                DataEntry parent = dataAccess.getParent(movedEntry);
                if (parent == null) {
                    // out of tree
                    Item parentItem = getViewParent(movedItem);

                    if (trace.detail)
                        trace.info(getFamilyString() + " - no view parent for moved node " + movedItem.getID() + ", deleting it from the tree");
                    deleteBranch(movedItem);
                    if (parentItem != null) {
                        updateHasChildren(parentItem);
                    }
                    return false;
                } else {
                    List<Item> potentialParents = getItemsFromEntry(parent, tree.name);

                    Item toParent = null;
                    for (Iterator iterator = potentialParents.iterator(); iterator.hasNext();) {
                        Item potentialParentItem = (Item) iterator.next();
                        Item potentialViewParent = getViewItem(potentialParentItem);
                        boolean expanded = getHasRequestedChildren(potentialViewParent);
                        if (expanded && getFilter(tree.name).evaluate(movedEntry)) {
                            toParent = potentialParentItem;
                            break;
                        }
                    }

                    reparentItem(movedItem, movedEntry, toParent);

                    updateTransparent(movedItem, movedEntry);

                    return true;
                }
            }catch(CJException e){
                trace.error(e.getMessage(),e);
                return false;
            }
        }
    }

    /**
     * With no expanded target, the branch is deleted from the client view, and it comes back when
     * the new parent is expanded later. With a target, the branch is deleted and re-added through
     * add. This is skipped when the target's view item and the old view parent resolve to the same
     * entry id, or when the filter rejects the entry.
     */
    private void reparentItem(Item movedItem, DataEntry movedEntry, Item toParent) throws CJException {
        Item fromViewParent = getViewParent(movedItem);
        BaseTree tree = getTree(movedItem);
        boolean alreadyMoved;

        if (toParent != null) {
            if (trace.detail)
                trace.info(getFamilyString() + " - reparenting moved node " + movedItem.getID() + " (" + movedEntry + ") to " + toParent.getID()+" (" + getEntry(toParent) + ")");
            // delete and then conditionally add
            Item toViewParent = getViewItem(toParent);
            // check to see if the toParent actually moved as a result of this move
            alreadyMoved = getEntryId(toViewParent).equals(getEntryId(fromViewParent));
            if (!alreadyMoved && getFilter(tree.name).evaluate(movedEntry)) {
                deleteBranch(movedItem);
                add(toParent, movedEntry);
            }
        } else {
            if (trace.detail)
                trace.info(getFamilyString() + " - reparenting deleting node " + movedItem.getID() + " ("+movedEntry+")" );
            deleteBranch(movedItem);
        }
    }

    /**
     * Deletes bottom-up, so the delete messages for descendants are queued before the one for the
     * item itself.
     */
    private void deleteBranch(Item item){
        List<Item> temp = item.getChildren();
        for (Iterator iterator = temp.iterator(); iterator.hasNext();) {
            Item child = (Item) iterator.next();
            deleteBranch(child);
        }
        delete(item);
    }

    /**
     * Discards every cached child branch of the view item. If any existed and the node had been
     * expanded, the flag is reset so retrieveChildren rebuilds the children from the data and
     * queues fresh add messages. A node with no cached children returns false and is not
     * re-expanded. Query failures also return false.
     */
    public boolean reload(Item parentItem) {
        synchronized (this) {
            try {

                if (getItem(parentItem.getID().toString()) == null) {
                    unregisterItem(parentItem);
                    return false;
                }


                parentItem = getViewItem(parentItem);

                DataEntry parentEntry = getEntry(parentItem);

                boolean reloaded = false;
                if (trace.detail)
                    trace.info(getFamilyString() + " - reloading children of item:" + parentItem.getID() + " entry:" + parentEntry.getPath());

                List<Item> childItems = parentItem.getChildren();
                for (Iterator iterator = childItems.iterator(); iterator.hasNext();) {
                    Item item = (Item) iterator.next();
                    deleteBranch(item);
                    reloaded = true;
                }

                if (reloaded && getHasRequestedChildren(parentItem)) {
                    // have already been expanded, so render the children again
                    parentItem.setAttribute("requestedChildren", Boolean.FALSE);
                    retrieveChildren(parentItem);
                }

                return reloaded;
            } catch (CJException e) {
                return false;
            }
        }
    }

    /**
     * update the has children value for a parent item
     *
     * @param parentItem Item
     * @return boolean
     */
    public boolean updateHasChildren(Item parentItem){

        synchronized (this) {

            if (getItem(parentItem.getID().toString()) == null) {
                unregisterItem(parentItem);
                return false;
            }

            try {
                parentItem = getViewItem(parentItem);

                // Resolving to the view item first means that a transparent item refreshes the
                // flag of the visible node that stands in for it.
                DataEntry parentEntry = getEntry(parentItem);

                if (trace.verbose)
                    trace.info(getFamilyString() + " - updating haschildren flag for " + parentEntry.getPath() );

                boolean cacheHasChildrenFlag = ((Boolean)parentItem.getAttribute("hasChildren")).booleanValue();
                boolean realHasChildrenFlag = getHasChildren(parentEntry, getTreeId(parentItem));
                // When the flag changes and the item is in view, the update is queued and the
                // method returns at once, skipping the resort and transparency checks below. When
                // the flag changes but the item is not in view, only the stored value changes and
                // processing continues.
                if (cacheHasChildrenFlag != realHasChildrenFlag){
                    parentItem.setAttribute("hasChildren", Boolean.valueOf(realHasChildrenFlag));
                    if (isInView(parentItem)){

                        TreeNode updateMsg = createMessage(parentItem, "update");
                        updateMsg.setHaschildren(realHasChildrenFlag);

                        addUpdate(updateMsg);
                        if (trace.detail)
                            trace.info(getFamilyString() + " - haschildren flag set to "+realHasChildrenFlag+" for item:" + parentItem.getID() + " entry: " + parentEntry.getPath() + ".");
                        return true;
                    }
                }
                // The decision uses the flag as it was before any change above.
                if (cacheHasChildrenFlag){  // the cached flag said it had children, so resort them
                    markForResort(parentItem);
                }
                updateTransparent(parentItem, parentEntry);

            } catch(CJException e) {
                trace.error(getFamilyString()+" - could not find node in childChanged", e);
            }

            return false;
        }
    }

    /**
     * Compares the stored "transparent" flag with the displacers' current verdict and moves
     * children between the item and its view parent when the two differ. It takes no lock itself,
     * and every call in this class is made from a synchronized block. It returns false in every
     * case.
     */
    public boolean updateTransparent(Item item, DataEntry entry)
    {

        // FIXME: Needs to be batched with move if the parent id changes and ignored if it moved

        boolean itemTrans = isTransparent(item);
        boolean entryTrans = isTransparent(entry, getTree(item));

        // When the item becomes opaque, it gets its own add message under the nearest opaque
        // ancestor. Each cached child that is in view and not displaced is then repointed to it
        // with a move message. Nothing is queued unless the new view parent has been expanded.
        if (itemTrans && !entryTrans) {
            // switch from transparent to opaque
            Item viewParent = findViewParent(item, item.getParent());
            item.setAttribute("transparent", Boolean.FALSE);
            item.setAttribute("requestedChildren", Boolean.FALSE);
            setParentId(item, viewParent);

            if (getHasRequestedChildren(viewParent))
            {
                if (trace.detail)
                    trace.info(getFamilyString() + " - "+ item.getID() + " "+ entry.getPath() +" changed from transparent opaque");
                TreeNode addmsg = createDetailedMessage(item, entry, "add");
                addUpdate(addmsg);

                // now move all of this nodes children underneath it
                List<Item> children = item.getChildren();
                for (Iterator iterator = children.iterator(); iterator.hasNext();) {
                    Item child = (Item) iterator.next();
                    if (isInView(child) && !isDisplaced(child)) {
                        setParentId(child, item);
                        TreeNode msg = createMessage(child, "move");
                        msg.setParentId(item.getID().toString());
                        addUpdate(msg);
                        if (trace.verbose) {
                            trace.info(getFamilyString() + " - moved child to newly opaque node " + child.getID());
                        }
                    }
                }

                if (children.size() > 0) {
                    markForResort(item);  // only resort if our old transparent had visible children
                }

                markForResort(viewParent);
            }
        } else
        if (!itemTrans && entryTrans) {
            // switch from opaque to transparent
            try
            {
                boolean opaqueWasExpanded = getHasRequestedChildren(item);
                Item currentViewParent = getViewParent(item);
                Item viewParent = findViewParent(item, item.getParent());
                item.setAttribute("transparent", Boolean.TRUE);
                item.setAttribute("requestedChildren", Boolean.FALSE);
                setParentId(item, viewParent);

                if (trace.detail)
                    trace.info(getFamilyString() + " - "+ item.getID() + " "+ entry.getPath() +" changed from opaque to transparent");

                if (getHasRequestedChildren(viewParent)) {
                    // move the children to the children's parent
                    List children = createChildren(item, getEntry(item), getTree(item));
                    for (Iterator iterator = children.iterator(); iterator.hasNext();) {
                        Item child = (Item) iterator.next();
                        setParentId(child, viewParent);

                        try {
                            TreeNode msg = null;
                            if (opaqueWasExpanded) {
                                msg = createMessage(child, "move");
                                if (trace.verbose) {
                                    trace.info(getFamilyString() + " - moved child " + child.getID() + " to view parent " + viewParent.getID());
                                }
                            } else {
                                msg = createDetailedMessage(child, this.getEntry(child), "add");
                                if (trace.verbose) {
                                    trace.info(getFamilyString() + " - added child " + child.getID() + " to view parent " + viewParent.getID());
                                }
                            }
                            msg.setParentId(viewParent.getID().toString());

                            if (!iterator.hasNext()) {
                                msg.setReplacing(item.getID().toString());
                            }

                            addUpdate(msg);
                        } catch (CJException e) {
                            if (trace.verbose) {
                                trace.info(getFamilyString() + " - failed to add child " + child.getID() + " to view parent " + viewParent.getID(), e);
                            }
                        }
                    }
                    markForResort(viewParent);
                }

                // The view parent recorded before the switch decides whether the client currently
                // shows the item and so needs the delete message.
                if (getHasRequestedChildren(currentViewParent)) {
                    TreeNode delmsg = createMessage(item, "delete");
                    addUpdate(delmsg);
                }
            } catch(CJException e){
                if (trace.verbose) {
                    trace.info(getFamilyString() + " - failed to create children for " + item.getID(), e);
                }
            }
        }

        return false;
    }

    /**
     * Runs the full update with the item's own tree handlers. changedDbid names the entry whose
     * attributes changed, which may differ from the item's entry when a handler watches related
     * entries.
     */
    public boolean updateContent(Item item, Long changedDbid, List attributes) {
        synchronized (this) {
            BaseTree tree = getTree(item);
            return updateContent(item, changedDbid, attributes, tree.contentHandlers, tree.behaviors.values(), tree.sortHandler);
        }
    }

    /**
     * Sends one handler's current value without checking whether the change matters. The message
     * is queued only when the item is in view.
     */
    public void updateItemContent(Item item, ContentHandler handler) {
        synchronized (this) {
            try {
                DataEntry itemEntry = getEntry(item);
                TreeNode update = createMessage(item, "update");

                updateContent(handler, itemEntry, item, update);

                // Put on the que unless parent not expanded
                if (isInView(item)) {
                    addUpdate(update);
                }
            } catch (CJException e) {
                trace.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Content handlers add a Content entry only when one of the changed attributes matters to
     * them. Every behavior handler is evaluated, and updateBehavior returns true for any of the
     * eight behavior keys that setBehavior maps, so changed becomes true whenever the tree has
     * such a behavior. attributes must be non-null here, because isChangeImportant iterates it.
     */
    private boolean updateContent(Item item, Long changedDbid, List attributes, Collection content, Collection behaviors, ContentHandler sort) {
        synchronized (this) {

            if (getItem(item.getID().toString()) == null) {
                unregisterItem(item);
                return false;
            }


            boolean changed = false;
            TreeNode update = createMessage(item, "update");

            List hierarchyContents = new ArrayList();
            List hierarchyBehaviors = new ArrayList();
            try {
                DataEntry itemEntry = getEntry(item);

                // make sure the item is still in the same location in the tree
                updateTransparent(item, itemEntry);

                DataEntry changedEntry = getDataAccessLayer().queryById(changedDbid);

                if (trace.detail)
                    trace.info(getFamilyString() + " - update content for item:" + item.getID() + " entry:" + itemEntry.getPath());

                for (Iterator iterator = content.iterator(); iterator.hasNext();) {
                    ContentHandler handler = (ContentHandler) iterator.next();

                    if (isChangeImportant(handler, changedEntry, attributes)) {
                        updateContent(handler, itemEntry, item, update);
                        changed = true;
                    }
                    // Add to list in case any changes require that content be
                    // changed in children too
                    if (changesAffectDescendants(handler, itemEntry, changedEntry, attributes)) {
                        hierarchyContents.add(handler);
                    }
                }

                for (Iterator iterator = behaviors.iterator(); iterator.hasNext();) {
                    ContentHandler handler = (ContentHandler) iterator.next();

                    if (isChangeImportant(handler, changedEntry, attributes)) {

                    }
                    if (updateBehavior(handler, item, itemEntry, update)) {
                        changed = true;
                    }
                    // Add to list in case any changes require that behaviors be
                    // changed in children too
                    if (changesAffectDescendants(handler, itemEntry, changedEntry, attributes)) {
                        hierarchyBehaviors.add(handler);
                    }
                }

                // A sort-relevant change only marks the view parent. The move messages are
                // produced later by resort inside retrieveUpdates.
                if (isChangeImportant(sort, changedEntry, attributes)) {
                    markForResort(getViewParent(item));
                }

                // Put on the que unless parent not expanded
                if (changed && isInView(item)) {
                    addUpdate(update);
                }
                // Update descendant content if any descendants are affected
                if (hierarchyContents.size() > 0 || hierarchyBehaviors.size() > 0) {
                    updateDescendantContent(item, itemEntry, attributes, hierarchyContents, hierarchyBehaviors);
                }
                return changed;

            } catch (CJException e) {
                trace.error(e.getMessage(), e);
            }
            return false;
        }
    }
    
    /**
     * A null value is sent as an empty string, so the client always receives a value for the key.
     */
    private void updateContent(ContentHandler contentHandler, DataEntry itemEntry, Item item, TreeNode update)
    {
        Content updateContent = new Content();
        updateContent.setKey(contentHandler.getKey());
        String value = (String) contentHandler.getData(itemEntry, item);
        updateContent.setValue(value != null ? value : "");
        updateContent.setEditable(contentHandler.isEditable(itemEntry));
        update.addContent(updateContent);

        if (trace.verbose)
            trace.info(getFamilyString() + " - changed " + contentHandler.getKey() + " to " + value + " for id:" + item.getID() + " entry:" + itemEntry.getPath());
    }

    /**
     * Check to see if the changed attribute results in a content change
     * @param contentHandler
     * @param changedEntry
     * @param changedAttributes
     */
    private boolean isChangeImportant(ContentHandler contentHandler, DataEntry changedEntry, List<DataAttribute> changedAttributes) {
	    for (Iterator iterator = changedAttributes.iterator(); iterator.hasNext();) {
            DataAttribute attr = (DataAttribute) iterator.next();
            if (contentHandler.isChangeImportant(changedEntry, attr)) {
                return true;
            }
        }
        return false;
    }
   
    /**
     * Returns true if update of this content type on this item another item
     * lower in a hierarchy potentially changed due to change on the given
     * dataentry (aka changedentry)
     * @param handler Content type
     * @param parentEntry Item checked
     * @param changedEntry The entry that has changed
     * @param changedAttributes The attributes that changed, or null if unknown
     */
    private boolean changesAffectDescendants(ContentHandler handler, DataEntry parentEntry, DataEntry changedEntry,
                                             List<DataAttribute> changedAttributes) {
        if (handler instanceof HierarchyContentHandler) {
            if (changedAttributes == null) {
                // Don't know what changed, just assume for safety
                return true;
            }

            HierarchyContentHandler hierarchHandler = (HierarchyContentHandler)handler;

            // Determine whether there is a change in the update definition that
            // affects the hierarchy handler
            for (Iterator iterator = changedAttributes.iterator(); iterator.hasNext();) {
                DataAttribute attr = (DataAttribute) iterator.next();
                if (hierarchHandler.changeAffectsDescendants(changedEntry, parentEntry, attr)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Each visited child gets an update message carrying every content and behavior handler passed
     * in, without an importance check. The first child that is not in view ends the pass for all
     * remaining siblings, because it returns rather than skipping that child. Content handlers are
     * passed deeper only if they still affect descendants, while every behavior handler is added
     * to behaviorsWhoStillCare, so recursion goes on to the deepest in-view descendants whenever
     * any behavior handler was passed in.
     */
    private void updateDescendantContent(Item descendant, DataEntry changedEntry, List<DataAttribute> attributes,
                                         Collection<HierarchyContentHandler> contents,
                                         Collection<HierarchyContentHandler> behaviors) {
        List<Item> childItems = descendant.getChildren();
        for (Item childItem : childItems) {
            try {

                if (!isInView(childItem))
                    return;

                DataEntry childEntry = getEntry(childItem);
                TreeNode update = createMessage(childItem, "update");
                List contentsWhoStillCare = new ArrayList();

                for (Iterator iterator = contents.iterator(); iterator.hasNext();) {
                    HierarchyContentHandler handler = (HierarchyContentHandler) iterator.next();
                    updateContent(handler, childEntry, childItem, update);

                    // Determine if a change in the update definition that affects this
                    // content definition affects deeper descendants
                    if (changesAffectDescendants(handler, childEntry, changedEntry, attributes)) {
                        contentsWhoStillCare.add(handler);
                    }
                }

                List behaviorsWhoStillCare = new ArrayList();

                for (Iterator iterator = behaviors.iterator(); iterator.hasNext();) {
                    HierarchyContentHandler handler = (HierarchyContentHandler) iterator.next();
                    updateBehavior(handler, childItem, childEntry, update);

                    if (changesAffectDescendants(handler, childEntry, changedEntry, attributes)) {
                        
                    }
                    behaviorsWhoStillCare.add(handler);
                }
                addUpdate(update);
                if ((contentsWhoStillCare.size() > 0) || (behaviorsWhoStillCare.size() > 0))
                    updateDescendantContent(childItem, changedEntry, attributes, contentsWhoStillCare, behaviorsWhoStillCare);
            } catch (CJException e) {
                trace.error(getFamilyString()+" - Could not update descendants", e);
            }
        }
    }
    
    // Updates all the hierarchy handlers for the descendants of this item
    private void updateDescendantContent(Item item) throws CJException {
        BaseTree tree = getTree(item);
        List hierarchyContents = new ArrayList();
        List hierarchyBehaviors = new ArrayList();

        for (Iterator iterator = tree.contentHandlers.iterator(); iterator.hasNext();) {
                    ContentHandler handler = (ContentHandler) iterator.next();
                
                    if (handler instanceof HierarchyContentHandler) {
                        hierarchyContents.add(handler);
                    }
        }
        for (Iterator iterator = tree.behaviors.values().iterator(); iterator.hasNext();) {
                    ContentHandler handler = (ContentHandler) iterator.next();

                    if (handler instanceof HierarchyContentHandler) {
                        hierarchyBehaviors.add(handler);
                    }
        }

        // Update descendant content if there are any
        if (hierarchyContents.size() > 0 || hierarchyBehaviors.size() > 0) {
            updateDescendantContent(item, getEntry(item), null, hierarchyContents, hierarchyBehaviors);
        }
    }

    /**
     * A content key that the tree does not define does nothing.
     */
    public void updateDescendantSingleContent(String content, Item item){
        synchronized (this) {
            ContentHandler handler = this.getContentHandler(getTreeId(item), content);
            if (handler != null)
                updateDescendantSingleContent(handler, item);
        }
    }

    /**
     * Queues an update for the item and then, depth-first, for every cached descendant, whether or
     * not it is in view. Unlike the content helper, a null value is sent as null and no editable
     * flag is set. A lookup failure on one item is logged and its descendants are still visited.
     */
    private void updateDescendantSingleContent(ContentHandler handler, Item item) {
        synchronized (this) {
            try {
                TreeNode update = createMessage(item, "update");

                Content updateContent = new Content();
                updateContent.setKey(handler.getKey());

                DataEntry itemEntry = getEntry(item);
                String value = (String) handler.getData(itemEntry, item);
                updateContent.setValue(value);
                update.addContent(updateContent);

                addUpdate(update);

                if (trace.verbose)
                    trace.info(getFamilyString() + " - changed " + handler.getKey() + " to " + value + " for id:" + item.getID() + " entry:" + itemEntry.getPath());

            } catch (CJException e) {
                trace.error(e.getMessage(), e);
            }

            Iterator iter = item.getChildIterator();
            while (iter.hasNext()) {
                    ItemRef itemRef = (ItemRef)iter.next();
                Item childItem = serverCache.getItem(itemRef);
                updateDescendantSingleContent(handler, childItem);
            }
        }
    }

    public Item requestBranch(String treeId, String path) throws CJException {
        return requestBranch(treeId, path, null);
    }

    /**
     * Picks the starting entry and then lets BranchFinder expand the cache down to the target
     * path. Without a location the search starts at the tree root. With a location whose URL
     * carries dbids, the first dbid is the start. It returns null for an unparsable location.
     */
    public Item requestBranch(String treeId, String path, String location) throws CJException {
        synchronized (this) {
            List virtualAncestors = null;
            DataEntry currentEntry = null;
            if (location == null) {
                currentEntry = dataAccess.queryByPath(getTree(treeId).source);
            } else {
                try {
                    UrlBean currentLocation = new LocationRequest(location).getUrlBean();

                    virtualAncestors = new ArrayList();
                    Long[] linkDbids = currentLocation.getDbids();
                    if (linkDbids != null && linkDbids.length > 0) {
                        currentEntry = dataAccess.queryById(linkDbids[0]);

                        UrlBean jumpToLocation = new UrlBean(path, null, null, null, null, null, false);

                        // Only add virtual ancestors if jumping to special groups that live in xml
                        if (!jumpToLocation.isAbsolute() || jumpToLocation.getGqlPath().indexOf("#ccn_group") >= 0 || jumpToLocation.getGqlPath().indexOf("#ccngateway") >= 0) {
                            // The starting entry counts as a virtual ancestor only if it is
                            // virtual itself. The remaining dbids of the location are always
                            // added.
                            if (currentEntry.isVirtual()) {
                                virtualAncestors.add(currentEntry);
                            }
                            for (int i = 1; i < linkDbids.length; i++) {
                                virtualAncestors.add(dataAccess.queryById(linkDbids[i]));
                            }
                        }
                    } else {
                        currentEntry = dataAccess.queryByPath(currentLocation.getGqlPath());
                    }
                } catch (InvalidLocationException e) {
                    trace.error(getFamilyString()+" - invalid current location "+location+"on a navigateToNode", e );
                    return null;
                }
            }
            try {
                return new BranchFinder().requestBranch(treeId, path, currentEntry, virtualAncestors);

            } catch (CJException e) {
                // A search that fails with virtual ancestors is retried once without them, while a
                // failure without them is passed to the caller.
                if (virtualAncestors != null) {
                    return new BranchFinder().requestBranch(treeId, path, currentEntry, null);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Walks the item and every cached descendant, whether or not it is in view. The behavior key
     * must exist in the tree, because its handler is used without a null check. A "visible" update
     * can also queue a hasChildren update for the parent through updateBehavior.
     */
    public void updateDescendantBehavior(String behavior, Item item) {
        synchronized (this) {
            try {
                BaseTree tree = getTree(item);
                TreeNode update = createMessage(item, "update");

                ContentHandler behaviorHandler = (ContentHandler)tree.behaviors.get(behavior);
                if (updateBehavior(behaviorHandler, item, getEntry(item), update)) {
                    addUpdate(update);
                }

            } catch (CJException e) {
                trace.error(e.getMessage(), e);
            }

            for (Item childItem : item.getChildren()) {
                updateDescendantBehavior(behavior, childItem);
            }
        }
    }

    /**
     * Returns true when the key is one of the behaviors setBehavior maps, whatever the value. A
     * visibility change alters which children pass visibleChildFilter, so the cache parent's
     * hasChildren flag is recomputed unless that parent is the cache root.
     */
    private boolean updateBehavior(ContentHandler behaviorHandler, Item item, DataEntry itemEntry, TreeNode update) {

        Boolean value = (Boolean)behaviorHandler.getData(itemEntry, item);
        if (setBehavior(behaviorHandler.getKey(), value, update)) {
            if ("visible".equals(behaviorHandler.getKey())) {

                if (!item.getParent().isRoot())
                    updateHasChildren(item.getParent());
            }
            if (trace.verbose)
                trace.info(getFamilyString() + " - behavior \"" + behaviorHandler.getKey() + "\" value set to " + value + " for item:" + item.getID() + " entry:" + itemEntry.getPath());
            return true;
        }
        return false;
    }

    /**
     * Falls back to defaultValue when the item's entry cannot be queried.
     */
    public boolean getBehavior(String behavior, Item item, boolean defaultValue) {
        try {
            return getBehavior(behavior, getTreeId(item), item, getEntry(item), defaultValue);
        } catch (CJException e) {
            return defaultValue;
        }
    }

    /**
     * Uses defaultValue both when the tree has no such behavior and when its handler yields null.
     */
    private boolean getBehavior(String behavior, String treeId, Item item, DataEntry itemEntry, boolean defaultValue) {
        ContentHandler behaviorHandler = (ContentHandler)getTree(treeId).behaviors.get(behavior);
        if (behaviorHandler == null)
            return defaultValue;
        Boolean behaviorValue = (Boolean)behaviorHandler.getData(itemEntry, item);
        return behaviorValue == null ? defaultValue : behaviorValue.booleanValue();
    }

    public void addUpdate(TreeNode change) {
        synchronized (this) {
            if (trace.verbose)
                    trace.info(getFamilyString() + "- adding update: "+change.getId()+" type="+change.getAction());

            updateQue.add(change);
        }
    }

    public void addUpdate(TreeError error) {
        synchronized (this) {
            updateQue.add(error);
        }
    }

    /**
     * Stores the view item's ID, so marking a transparent parent resorts the visible node whose
     * children it shares.
     */
    public void markForResort(Item parentItem) {
        synchronized (this) {
            if (parentItem != null) {
                parentItem = getViewItem(parentItem);

                parentsNeedingResort.add(parentItem.getID().toString());

                if (trace.verbose) {
                    trace.info(getFamilyString() + " - " + parentItem.getID() + " added for resort");
                }
            }
        }
    }

    /**
     * resort runs first, so the move messages it adds come after every message already queued. The
     * caller gets a copy, and the queue is emptied.
     */
    public List retrieveUpdates() {
        synchronized (this) {
            resort();
            List tempUpdates = new ArrayList();
            tempUpdates.addAll(updateQue);
            updateQue.clear();
            return tempUpdates;
        }
    }

    /**
     * For each marked parent that is still cached, is expanded and is not the cache root, sort
     * values are refreshed and the view children re-sorted. A move message is queued for each
     * child whose position or preceding sibling differs. The marked set is cleared at the end,
     * including entries that were skipped.
     */
    public void resort() {
        synchronized (this) {

            // resort each parent in the resort que
            Iterator iter = parentsNeedingResort.iterator();
            while (iter.hasNext()) {
                Item parentItem = getItem((String) iter.next());
                if (parentItem == null)
                    continue;
                parentItem = getViewItem(parentItem);
                if (getHasRequestedChildren(parentItem) && !parentItem.isRoot()) {

                    ContentHandler sortHandler = getTree(parentItem).sortHandler;
                    List oldOrder = new LinkedList();
                    List<Item> children = getViewChildren(parentItem, false);

                    // update the sort values for each child item if something, somewhere has changed
                    for (Item childItem : children) {
                        try {
                            DataEntry childEntry = getEntry(childItem);
                            // set the sort attribute
                            Object sortValue = sortHandler.getData(childEntry, childItem);
                            childItem.setAttribute("sort", sortValue);
                            // oldOrder keeps the order from getViewChildren, which was sorted with
                            // the previous sort values. It is the baseline that the new order is
                            // compared against.
                            oldOrder.add(childItem);
                        } catch (CJException e) {
                            trace.error(getFamilyString() + " - Could not update SORT attribute", e);
                        }
                    }

                    // re-sort the children
                    try {
                        Collections.sort(children, metaComparator);
                    } catch (IllegalArgumentException e) {
                        trace.error("Comparison method violates its general contract.", e);
                        CoreProduct.logFault("Comparison method violates its general contract",e);
                    }

                    // resort each child item and force the messages on the q if the old order does not
                    // match the new order
                    String prevChildId = null;
                    int insertHere = 0;

                    // Example: old order A,B,C with stored siblings A none, B after A, C after B,
                    // and new order B,A,C. Position 0 holds B instead of A, so B moves to the
                    // front. A still matches position 1 but its stored sibling is empty while B is
                    // expected, so A moves after B. C's stored sibling B differs from the expected
                    // A, so C moves after A as well.
                    for (Item sortedChildItem: children) {
                        Item oldSortChildItem = (Item) oldOrder.get(insertHere);
                        String cachedPrevChildId = getSiblingId(sortedChildItem); // get the actual prev


                        boolean orderChanged = !sortedChildItem.getID().equals(oldSortChildItem.getID());

                        boolean valueChanged =
                           (cachedPrevChildId == null && prevChildId != null) ||
                           (cachedPrevChildId != null && prevChildId == null) ||
                           (cachedPrevChildId != null && !cachedPrevChildId.equals(prevChildId));

                       if (orderChanged || valueChanged) {
                            if (orderChanged) {
                                oldOrder.remove(sortedChildItem);
                                oldOrder.add(insertHere, sortedChildItem);
                            }

                            // then add it to the message que to be moved
                            TreeNode movemsg = createMessage(sortedChildItem, "move");
                            movemsg.setAction("move");
                            movemsg.setPreceeding_sibling(prevChildId);
                            setSiblingId(sortedChildItem, prevChildId);
                            movemsg.setParentId(parentItem.getID().toString());

                            if (trace.verbose) {
                                trace.info(getFamilyString() + " - resorted " + sortedChildItem.getID() + " to below " + prevChildId + " at " + parentItem.getID());
                            }
                            updateQue.add(movemsg);
                        }
                        prevChildId = sortedChildItem.getID().toString();
                        insertHere++;
                    }
                }
            }
            parentsNeedingResort.clear();
        }
    }

    /**
     * Formats the sort values of the cache children as a bracketed list and logs them as an error,
     * naming the parent's path, or its ID if the entry cannot be read.
     */
    private void traceSortInfo(Item parentItem) {
        StringBuffer sortValues = new StringBuffer("[");
        for (Iterator<Item> iterator = parentItem.getChildren().iterator(); iterator.hasNext();) {
            Item childItem = iterator.next();
            sortValues.append(childItem.getAttribute("sort"));
            if (iterator.hasNext())
                sortValues.append(",");
        }
        sortValues.append("]");
        try {
            trace.error("Tree sort failed for " + getEntry(parentItem).getPath() + " with child sort values " + sortValues);
        } catch (CJException e) {
            trace.error("Tree sort failed for " + parentItem.getID() + " with child sort values " + sortValues);
        }
    }

    /**
     * Prints each cache child's ID and display name to standard output. A query failure stops the
     * listing silently.
     */
    private void printOutChildren(String label, Item parentItem) {
        try {

            for (Item childItem : parentItem.getChildren()) {
                System.out.println(childItem.getID() + " - " + getEntry(childItem).getAttribute(CoreDataAttribute.create("display-name")));
            }
        } catch (CJException e) {
        }
    }

    /**
     * Prints the tree to standard output, only once its root has been initialized and rootId is
     * set, starting from this tree's cached root item.
     */
    public void dumpTree(String treeId) {
        BaseTree tree = getTree(treeId);
        if (tree != null && tree.rootId != null) {
            try {
                Item root = getItemFromEntry(dataAccess.queryById(tree.rootId), treeId, true);

                System.out.println("Dumping tree " + treeId);
                System.out.println(root.getID() + " - " + getEntry(root).getAttribute(CoreDataAttribute.create("reference-name")));
                dumpBranch(root, "");
            } catch (CJException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Indents by two more spaces per level. A query failure silently ends the listing of that
     * branch.
     */
    private void dumpBranch(Item item, String padding) {
        try {
            for (Item child : item.getChildren()) {
                System.out.println(padding + child.getID() + " - " + getEntry(child).getAttribute(CoreDataAttribute.create("reference-name")));
                dumpBranch(child, padding + "  ");
            }
        } catch (CJException e) {
        }
    }

    /**
     * Lists every tree name in map iteration order. For trees "a" and "b" the result is
     * "family(a,b)" or "family(b,a)".
     */
    public String getFamilyString() {
        String info = "family(";
        for (Iterator iterator = trees.values().iterator(); iterator.hasNext();) {
            BaseTree tree = (BaseTree) iterator.next();
            info += tree.name;
            if (iterator.hasNext())
                info += ",";
        }
        info += ")";
        return info;
    }

    public DataAccessLayer getDataAccessLayer() {
        return dataAccess;
    }

    /**
     * Returns the bound filter, not the predicate given to defineTree.
     */
    public Predicate getFilter(String treeId){
        return getTree(treeId).filter;
    }

    /**
     * Returns the first content handler whose key equals contentKey, or null. Behaviors and the
     * sort handler are not searched.
     */
    public ContentHandler getContentHandler(String treeId, String contentKey){
        for (Iterator iterator = getTree(treeId).contentHandlers.iterator(); iterator.hasNext();) {
            ContentHandler handler = (ContentHandler) iterator.next();
            if (contentKey.equals(handler.getKey())) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Carries only action, tree id and item id. Callers add the parent, sibling, content or
     * behavior details that their action needs.
     */
    public TreeNode createMessage(Item item, String action) {
        TreeNode msg = new TreeNode();
        msg.setAction(action);
        msg.setTreeid(item.getAttribute("treeid").toString());
        msg.setId(item.getID().toString());
        return msg;
    }

    /**
     * The parent ID is left out when the view parent is the cache root, which is the case for a
     * tree's root item. Content handlers that yield null are omitted, and the others are sent as
     * String.valueOf of their data. Every behavior is set, and hasChildren and the preceding
     * sibling come from the item's stored attributes.
     */
    public TreeNode createDetailedMessage(Item item, DataEntry entry, String action) {
        TreeNode msg = new TreeNode();
        BaseTree tree = getTree(item);

        msg.setAction(action);
        msg.setTreeid(tree.name);
        if (item != null) {
            msg.setId(item.getID().toString());
        }

        Item parentItem = getViewParent(item);
        if (parentItem != null && !parentItem.isRoot()) {
            msg.setParentId(parentItem.getID().toString());
        }

        for (Iterator iterator = tree.contentHandlers.iterator(); iterator.hasNext();) {
            ContentHandler handler = (ContentHandler) iterator.next();
            Object data = handler.getData(entry, item);
            if (data != null) {
                Content content = new Content();
                String key = handler.getKey();
                content.setKey(key);
                content.setValue(String.valueOf(data));
                content.setEditable(handler.isEditable(entry));
                msg.addContent(content);
            }
        }

        for (Iterator iterator = tree.behaviors.values().iterator(); iterator.hasNext();) {
            ContentHandler behaviorHandler = (ContentHandler) iterator.next();
            setBehavior(behaviorHandler.getKey(), (Boolean)behaviorHandler.getData(entry, item), msg);
        }

        if (item != null){
            msg.setHaschildren(((Boolean)item.getAttribute("hasChildren")).booleanValue());
            msg.setPreceeding_sibling(getSiblingId(item));
        }
        else
            msg.setHaschildren(getHasChildren(entry, tree.name));
        return msg;
    }

    /**
     * Rebuilds the original TreeNode from its map of values. For a confirmation it is marked to be
     * carried out, and then it is wrapped as the error's only node.
     */
    public TreeError createErrorMessage(Map originalMessage, String errorMessage, boolean isConfirm) {
        TreeError error = new TreeError();
        error.setConfirm(isConfirm);
        error.setText(errorMessage);
        TreeNode nodeMessage = retrieveOriginalMessage(originalMessage);
        if (isConfirm)
            nodeMessage.setDo_it(true);  // it should be done at this point
        error.setTreeNodes(Arrays.asList(new Object[]{nodeMessage}));
        return error;
    }

    /**
     * The sort value is computed after "treeid" and "dbid" are set, so the sort handler can read
     * them from the item. For a virtual entry, the linked entry's id is stored as "link" and put
     * in front of the inherited link parentage.
     */
    private Item createCacheItem(DataEntry entry, Item parentItem, String treeId) {

        Item treeItem = serverCache.create();
        treeItem.setAttribute("treeid", treeId);
        treeItem.setAttribute("dbid", entry.getId());
        treeItem.setAttribute("sort", getTree(treeId).sortHandler.getData(entry, treeItem));
        treeItem.setAttribute("transparent", Boolean.valueOf(isTransparent(entry, getTree(treeId))));

        if (entry.isVirtual()) {
            treeItem.setAttribute("link", entry.getVirtualEntry().getId());
        }

        List linkParentage = getLinkParentage(entry, parentItem, treeId);
        if (entry.isVirtual()) {
            List<Long> tempList = new ArrayList(linkParentage.size() + 1);
            tempList.add((Long)entry.getVirtualEntry().getId());
            tempList.addAll(linkParentage);
            linkParentage = tempList;
        }
        treeItem.setAttribute("linkParentage", linkParentage);

        // set the parent id to keep track of it
        Item prevSib = parentItem.getLastChild();
        parentItem.put(treeItem, "dbid");
        registerItem(treeItem, entry);
        setSiblingId(treeItem, prevSib);

        Item viewParent = findViewParent(treeItem, parentItem);
        setParentId(treeItem, viewParent);
        // When the view parent is not expanded, hasChildren is assumed true without querying, so
        // the client shows the node as expandable until the real answer is computed.
        if (getHasRequestedChildren(viewParent) || (isTransparent(treeItem))) {  // checking isTransparent catches creating a transparentItemParentage with transparent grandchildren below them
            createTransparentDescendants(treeItem, entry, getTree(treeId));
            // check for children
            treeItem.setAttribute("hasChildren", (Boolean)getHasChildren(entry, treeId));
        } else {
            treeItem.setAttribute("hasChildren", Boolean.valueOf(true));
        }
        return treeItem;
    }

    /**
     * Starts from a copy of the cache parent's link parentage. When the cache parent's entry is
     * not the entry's data parent, the entry was reached through a link, and the link ids between
     * them are appended. A null or root parent gives an empty list, and a query failure returns
     * what was gathered so far.
     */
    public List getLinkParentage(DataEntry dataEntry, Item parentItem, String treeId) {
        List linkAncestors = new ArrayList();
        try {
            if (parentItem == null || parentItem.isRoot())
                return linkAncestors;

            if (parentItem.getAttribute("linkParentage") != null)
                linkAncestors.addAll((List) parentItem.getAttribute("linkParentage"));

            DataEntry parentEntry = getEntry(parentItem);
            DataEntry trueParentEntry = getDataAccessLayer().getParent(dataEntry);
            if (!parentEntry.equals(trueParentEntry))
                updateLinkPathToParent(dataEntry, parentEntry, linkAncestors);

        } catch (CJException e) {
            ;
        }
        return linkAncestors;
    }

    /**
     * Climbs the data ancestors of entry. At each step it tries every virtual reference to the
     * current entry, recursing from that reference's data parent. When a recursion reaches
     * ancestor, the reference's virtual entry id is appended after those found deeper, and true is
     * returned. Returns false once the data root is passed.
     */
    private boolean updateLinkPathToParent(DataEntry entry, DataEntry ancestor, List path) {
        while (entry != null) {
            if (entry.equals(ancestor))
                return true;

            List virtuals = dataAccess.getVirtualReferences(entry);
            if (virtuals.size() > 0) {
                for (Iterator iterator = virtuals.iterator(); iterator.hasNext();) {
                    DataEntry virt = (DataEntry) iterator.next();
                    if (updateLinkPathToParent(dataAccess.getParent(virt), ancestor, path)) {
                        path.add(virt.getVirtualEntry().getId());
                        return true;
                    }
                }
            }
            entry = dataAccess.getParent(entry);
        }
        return false;
    }

    private void registerItem(Item treeItem, DataEntry entry) {
        String treeId = getTreeId(treeItem);
        BaseTree tree = getTree(treeId);
        // A virtual entry's linked target is also registered for the sort handler's expressions,
        // so target changes can affect ordering.
        if (entry.isVirtual()) {
            registerHandlers(treeItem, entry.getVirtualEntry(), Arrays.asList(new ContentHandler[]{tree.sortHandler}), true);
        }
        registerHandlers(treeItem, entry, tree.handlers, true);
    }

    /**
     * Expressions on the entry itself are gathered into one attribute set and registered once,
     * with the given structural flag. Each expression on a relative path is registered separately
     * against the entry it resolves to, as non-structural. Paths that fail to resolve are skipped.
     */
    private void registerHandlers(Item treeItem, DataEntry entry, Collection handlers, boolean structural) {
        Set attributes = new HashSet();
        for (Iterator iterator = handlers.iterator(); iterator.hasNext();) {
            ContentHandler handler = (ContentHandler) iterator.next();
            for (Iterator iter = handler.getChangeExpressions(entry).iterator(); iter.hasNext();) {
                DataExpression expression = (DataExpression)iter.next();
                if (expression.isSelf()) {
                    attributes.add(expression.getAttribute().getValue());
                } else {
                    try {
                        DataEntry extendedEntry = dataAccess.queryByRelativePath(entry, expression.getPath());
                        HashSet extendedAttributes = new HashSet();
                        extendedAttributes.add(expression.getAttribute().getValue());
                        getDataAccessLayer().register(treeItem, extendedEntry, extendedAttributes, false);
                    } catch (CJException e) {
                        // ignore
                    }
                }
            }
        }
        getDataAccessLayer().register(treeItem, entry, attributes, structural);
    }

    private void unregisterItem(Item treeItem) {
        getDataAccessLayer().unregister(treeItem, null);
    }

    /**
     * Maps the eight known behavior keys onto the message. Any other key leaves the message
     * unchanged and returns false.
     */
    private boolean setBehavior(String behavior, Boolean value, TreeNode message) {
        if (behavior.equals("selectable"))
            message.setSelectable(value);
        else
        if (behavior.equals("disabled"))
            message.setDisabled(value);
        else
        if (behavior.equals("deletable"))
            message.setDeletable(value);
        else
        if (behavior.equals("dragable"))
            message.setDragable(value);
        else
        if (behavior.equals("kidable"))
            message.setKidable(value);
        else
        if (behavior.equals("editable"))
            message.setEditable(value);
        else
        if (behavior.equals("visible"))
            message.setVisible(value);
        else if (behavior.equals("autoExpand"))
            message.setAutoExpand(value);
        else
            return false;
        return true;
    }

    /**
     * Searches only the dbid index, not "link". It prefers an item of the given tree. When not
     * strict, it falls back to the first cached item of any tree for that entry.
     */
    private Item getItemFromEntry(DataEntry entry, String treeId, boolean strict) {
        Object[] cachedAncestors = serverCache.getByIndex("dbid", entry.getId());
        if (cachedAncestors == null) {
            return null;
        }
        for (int i = 0; i < cachedAncestors.length; i++) {
            Item ancestor = (Item) cachedAncestors[i];
            if (ancestor.getAttribute("treeid").equals(treeId)) {
                return ancestor;
            }
        }
        if (strict) {
            return null;
        }
        return (Item)cachedAncestors[0];
    }

    /**
     * Returns every item of the given tree cached for the entry, or an empty list.
     */
    private List<Item> getItemsFromEntry(DataEntry entry, String treeId) {
        Object[] cachedAncestors = serverCache.getByIndex("dbid", entry.getId());
        List items = new ArrayList();
        if (cachedAncestors == null) {
            return items;
        }
        for (int i = 0; i < cachedAncestors.length; i++) {
            Item ancestor = (Item) cachedAncestors[i];
            if (ancestor.getAttribute("treeid").equals(treeId)) {
                items.add(ancestor);
            }
        }
        return items;
    }

    /**
     * An entry is transparent when any displacer reports it as not viewable, and never in a tree
     * without displacers.
     */
    protected boolean isTransparent(DataEntry entry, BaseTree tree) {


        if (tree.displacers.size() > 0) {
            for (TreeNodeDisplacer displacer : tree.displacers) {
                if (!displacer.isViewable(entry)) {
                    return  true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the flag stored by createCacheItem or updateTransparent. A null item or a missing flag
     * counts as opaque.
     */
    protected boolean isTransparent(Item item) {
        if (item == null) {
            return false;
        }
        Boolean answer = (Boolean)item.getAttribute("transparent");
        if (answer == null) {
            return false;
        }
        return answer.booleanValue();
    }

    /**
     * Compares the stored view parent with the cache parent. An item under a transparent cache
     * parent also reports true, because its parentid names a higher ancestor.
     */
    protected boolean isDisplaced(Item item) {
        if (item == null) {
            return false;
        }
        // hack, see findViewParent for actual code as called during move test (checking for displaced())
        // this code thinks everything is displaced
        String id = (String)item.getAttribute("parentid");
        if (id == null)
            return item.getParent() != null;
        else
            return  !id.equals(item.getParent().getID().toString());
    }

    protected boolean isDisplaced(DataEntry entry, BaseTree tree) {
        for(TreeNodeDisplacer displacer : tree.displacers) {
            if (displacer.isDisplaced(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Displacers are consulted in order, and each earlier displacer outranks the later ones. A
     * child offered by a later displacer is dropped when an earlier displacer assigns that child
     * to a different parent. For example, if the first displacer sends X to Q, the second cannot
     * place X under P.
     */
    protected List<DataEntry> getDisplacedChildren(DataEntry parent, BaseTree tree) {
        // ALL displaced children are children of a parent, unles they have been displaced to a different parent
        if (tree.displacers.size() > 0) {
            List<DataEntry> displaced = new ArrayList<DataEntry>();
            List<TreeNodeDisplacer> higherPriority = new ArrayList<TreeNodeDisplacer>();
            for (TreeNodeDisplacer displacer : tree.displacers) {
                List<DataEntry> children = displacer.getDisplacedChildren(parent);
                for (DataEntry child : children) {
                    if (!isDisplacementOveridden(child, parent, higherPriority)) {
                        displaced.add(child);
                    }
                }
                higherPriority.add(displacer);
            }
            return displaced;
        }
        return Collections.EMPTY_LIST;
    }

    private boolean isDisplacementOveridden(DataEntry entry, DataEntry parent, List<TreeNodeDisplacer> higherPriority) {
        for (TreeNodeDisplacer displacer : higherPriority) {
            DataEntry displacedTo = displacer.getDisplacedParent(entry);
            if (displacedTo != null) {
                if (!displacedTo.equals(parent)) {
                    // a higher priority displacer overrides moving this child
                    // because they were going to move it to a different node
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first displacer that names a target parent wins. Otherwise the data parent is used.
     */
    protected DataEntry getViewParent(DataEntry entry, BaseTree tree) {
        if (tree.displacers.size() > 0) {
            for (TreeNodeDisplacer displacer : tree.displacers) {
                DataEntry displaced = displacer.getDisplacedParent(entry);
                if (displaced != null)
                    return displaced;
            }
        }
        return dataAccess.getParent(entry);
    }

    /**
     * Follows the "parentid" attribute that setParentId stores, so the result is the view parent,
     * not the cache parent.
     */
    public Item getViewParent(Item item) {
        return getItem(getParentId(item));
    }

    /**
     * A displaced entry resolves to a cached item of its target parent, from any tree if this tree
     * has none. Otherwise, and when that lookup fails, transparent cache ancestors are skipped.
     * For cache chain A (opaque), B (transparent), C, the call for C with default B returns A.
     */
    public Item findViewParent(Item item, Item defaultParent)
    {
        // FIXME: this needs to search a full cached parentage

        Item parentItem = null;
        try {
            BaseTree tree = getTree(item);
            DataEntry entry = getEntry(item);
            if (isDisplaced(entry,tree)) {
                DataEntry parentEntry = getViewParent(entry, tree);
                if (parentEntry != null) {
                    parentItem = getItemFromEntry(parentEntry, tree.name, false);
                }
            }
        } catch (CJException e) {
            // ignore
        }
        if (parentItem == null) {
            // find it up the chain of defaultParents (might have more than one level of transparency
            while (defaultParent != null && isTransparent(defaultParent)) {
                defaultParent = defaultParent.getParent();
            }
            return defaultParent;
        }
        return parentItem;
    }

    /**
     * A transparent item is replaced by its view parent. An opaque item is returned as it is.
     */
    public Item getViewItem(Item item) {
        if (isTransparent(item))
            return getViewParent(item);
        return item;
    }

    /**
     * The cache root and its direct view children are always in view. Any other item is in view
     * only when it is opaque and its view parent has been expanded. The view parent must be
     * resolvable here.
     */
    public boolean isInView(Item item)
    {
        if (item.isRoot())
            return true;
        Item parent = getViewParent(item);
        if (parent.isRoot())
            return true;
        return   !isTransparent(item) && (getHasRequestedChildren(parent));
    }

    /**
     * Same search as getChild, but it matches the view parent, which is what the client shows.
     */
    public Item getViewChild(Item parentItem, Object childDbid) {
        synchronized (this) {
            // check for existence in tree as an original
            Item[] potentialChildren = findAllItems(childDbid);


            for (int i = 0; i < potentialChildren.length; i++) {
                Item item = potentialChildren[i];
                Item parent = getViewParent(item);
                if (parentItem.getID().equals(parent.getID())){
                    return item;
                }
            }
            return null;
        }
    }

    protected List getViewChildren(DataEntry parent, BaseTree tree) {
        return getViewChildren(parent, tree, false);
    }

    /**
     * Data-level counterpart of the item-based getViewChildren. Without displacers the filtered
     * children are returned directly. Otherwise transparent and displaced children are removed,
     * and children displaced to this parent are added if they pass the filter. With
     * bailOnFirstChild the first qualifying entry ends the search.
     */
    protected List getViewChildren(DataEntry parent, BaseTree tree, boolean bailOnFirstChild) {
        List children = dataAccess.getFilteredChildren(parent, tree.filter);
        if (tree.displacers.size() == 0) {
            return children;
        }

        List treeChildren = new ArrayList();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            DataEntry entry = (DataEntry) iterator.next();
            if (!isDisplaced(entry,tree) && !isTransparent(entry, tree)) {
                treeChildren.add(entry);
                if (bailOnFirstChild)
                    return treeChildren;
            }
        }
        List displacedChildren = getDisplacedChildren(parent, tree);
        for (Iterator iterator = displacedChildren.iterator(); iterator.hasNext();) {
            DataEntry entry = (DataEntry) iterator.next();
            if (tree.filter.evaluate(entry)) {
                treeChildren.add(entry);
                if (bailOnFirstChild)
                    return treeChildren;
            }
        }
        return treeChildren;
    }

    /**
     * A missing flag means the node was never expanded.
     */
    private boolean getHasRequestedChildren(Item item) {
        if (item.hasAttribute("requestedChildren"))
            return ((Boolean)item.getAttribute("requestedChildren")).booleanValue();
        return false;
    }

    /**
     * Checks in this order: treeEffects can force true, a tree without a visible behavior counts
     * any view child, a tree without displacers asks the data access layer directly, and otherwise
     * the visible filter is applied to each view child until one passes.
     */
    private boolean getHasChildren(DataEntry entry, String treeId)
    {
        BaseTree tree = getTree(treeId);

        if (tree.treeEffects != null && tree.treeEffects.hasChildrenAlways(entry))
            return true;

        if (tree.visibleChildFilter == null) {
            return getViewChildren(entry, tree).size() > 0;
        }

        if (tree.displacers.size() == 0) {
            return dataAccess.hasFilteredChildren(entry, tree.visibleChildFilter);
        }

        // Need to apply filter on entry backend
        List treeChildren = getViewChildren(entry, tree);
        if (trace.verbose)
            trace.info(getFamilyString()+"- "+treeChildren.size()+" view children - "+entry);

        for (Iterator iterator = treeChildren.iterator(); iterator.hasNext();) {
            if (tree.visibleChildFilter.evaluate((DataEntry) iterator.next())) {
                return true;
            }
        }
        return false;
    }

    private TreeNode retrieveOriginalMessage(Map info) {
        TreeNode originalMessage = new TreeNode();
        originalMessage.setValues(info);
        return originalMessage;
    }

    /**
     * Treats the handler's data as a Boolean, computed with no item, so the handler must return a
     * non-null Boolean for every entry it is given.
     */
    private static class ContentFilter implements Predicate {
        ContentHandler handler;
        public ContentFilter(ContentHandler handler) {
            this.handler = handler;
        }
        public boolean evaluate(Object object) {
            return (Boolean)handler.getData((DataEntry)object, null);
        }
    }

    /**
     * Null arguments sort first. Items are compared by their "sort" attribute. A comparator
     * registered for the first value's class takes priority. Other Comparable values except
     * Strings use compareTo, and everything else is compared as text by the locale-aware
     * string-with-numbers comparator.
     */
    private class MetaComparator implements Comparator {
        HashMap comparatorMap = new HashMap();
        StringWithNumbersComparator defaultComparator;

        public MetaComparator(Locale locale){
            defaultComparator = new StringWithNumbersComparator(locale);
        }

        public void addComparator(Class className, Comparator comparator) {
            comparatorMap.put(className, comparator);
        }

        public int compare(Object o1, Object o2) {
            int result = 0;
            if (o1 == null){
                result = o2 == null ? 0 : -1;
                return result;
            }
            if (o2 == null){
                result = o1 == null ? 0 : 1;
                return result;
            }
            if (o1 instanceof Item){
                o1 = ((Item)o1).getAttribute("sort");
            }
            if (o2 instanceof Item){
                o2 = ((Item)o2).getAttribute("sort");
            }
            Comparator comp = (Comparator)comparatorMap.get(o1.getClass());
            if (comp != null) {
                result = comp.compare(o1, o2);
            } else if((o1 instanceof Comparable) && (!(o1 instanceof java.lang.String))) {
               result = ((Comparable)o1).compareTo(o2);
            }else {
               result = defaultComparator.compare(o1.toString(), o2.toString());
            }
            return result;
        }
    }

    /**
     * Expands the cache along the ancestor chain of a target entry, one level at a time, and
     * returns the deepest item it can reach.
     */
    private class BranchFinder {

        /**
         * Resolves the target relative to startAt and builds its ancestor list from a tree root
         * downward. The root-most ancestor must already be cached, in any tree. Each following
         * ancestor is expanded if needed and looked up among the view children. The search stops
         * at the last reachable item when a child is missing or expansion throws.
         */
        private Item requestBranch(String treeId, String path, DataEntry startAt, List virtualAncestors) throws CJException {

            Item desiredItem = null;
            DataEntry desiredEntry = dataAccess.queryByRelativePath(startAt, path);

            // Only add virtual ancestors if jumping to special groups that live in xml
            if (virtualAncestors == null || (desiredEntry != null &&
                (desiredEntry.getPath().startsWith("#ccn_group") || desiredEntry.getPath().startsWith("#ccngateway")))) {
                // The tree id is replaced by the tree whose root is startAt or its nearest
                // ancestor, when one exists.
                String tempTreeId = getPrimaryTreeId(startAt);
                if (tempTreeId != null)
                    treeId = tempTreeId;
                List newVirtualAncestors = getVirtualAncestorList(desiredEntry, treeId);
                if (virtualAncestors == null) {
                    virtualAncestors = newVirtualAncestors;
                } else {
                    virtualAncestors.addAll(newVirtualAncestors);
                }
            }

            List ancestors = getAncestors(desiredEntry, virtualAncestors);
            if (ancestors.size() < 1)
                throw new CJException("Didn't find any ancestor of the desired node");

            Iterator ancestorsIter = ancestors.iterator();
            DataEntry root = (DataEntry) ancestorsIter.next();

            BaseTree tree = getTree(getPrimaryTreeId(root));

            // find desired item for the first shared ancestor
            desiredItem = getItemFromEntry(root, treeId, false);
            if (desiredItem == null)
                throw new CJException("Requested node is not allowed in the tree");

            while (ancestorsIter.hasNext()) {
                DataEntry child = (DataEntry) ancestorsIter.next();

                // Transparent ancestors have no view item of their own, so the descent goes
                // straight past them to their children.
                if (isTransparent(child, tree))
                    continue;

                // Only items that never had the flag are expanded here, because hasAttribute is
                // true even after reload or updateTransparent store Boolean.FALSE.
                if (desiredItem != null && !desiredItem.hasAttribute("requestedChildren")){
                    try{
                        retrieveChildren(desiredItem);
                    }
                    catch(CJException e){
                        return desiredItem; // This just means that we have been denied access to this branch
                    }
                }

                Item childItem = getViewChild(desiredItem, child.getId());
                // check for existence in tree
                if (childItem == null) {
                    return desiredItem;
                }
                desiredItem = childItem;
            }

            if (desiredItem == null)
                throw new CJException("Failed to find expected child node");

            return desiredItem;
        }

        /**
         * Returns an empty list when the entry belongs primarily to treeId. Otherwise every
         * virtual reference on the way up becomes a leaf of a temporary ancestor tree. The chain
         * of the first leaf is the starting candidate. Later leaves replace it only if shorter,
         * and once a leaf in treeId has been seen, only leaves in treeId are considered.
         */
        private List getVirtualAncestorList(DataEntry dataEntry, String treeId) {

            if (treeId.equals(getPrimaryTreeId(dataEntry)))
                return Collections.EMPTY_LIST;

            Bag ancestorTree = new Bag();
            List leaves = new ArrayList();
            createAncestorTree(dataEntry, serverCache.getContents(), ancestorTree, leaves);
            if (leaves.size() < 1) {
                return Collections.EMPTY_LIST;
            }
            Iterator iterator = leaves.iterator();
            Item firstItem = (Item)iterator.next();
            List bestList = getVirtualAncestorList(firstItem);
            boolean foundInMyTree = false;
            while (iterator.hasNext()) {
                Item item = (Item) iterator.next();
                DataEntry entry = (DataEntry)item.getAttribute("entry");
                String primaryTree = getPrimaryTreeId(entry);
                if (treeId.equals(primaryTree)) {
                    foundInMyTree = true;
                    List ancestorList = getVirtualAncestorList(item);
                    if (ancestorList.size() < bestList.size()) {
                        bestList = ancestorList;
                    }
                } else if (!foundInMyTree && primaryTree != null) {
                    List ancestorList = getVirtualAncestorList(item);
                    if (ancestorList.size() < bestList.size()) {
                        bestList = ancestorList;
                    }
                }
            }
            ancestorTree.empty();
            return bestList;
        }

        /**
         * Climbs data parents and returns the first tree whose root id matches, or null when none
         * of the ancestors is a tree root.
         */
        private String getPrimaryTreeId(DataEntry entry) {
            DataEntry parent = entry;
            while (parent != null) {
                for (Iterator iterator = trees.values().iterator(); iterator.hasNext();) {
                    BaseTree baseTree = (BaseTree) iterator.next();
                    if (parent.getId().equals(baseTree.rootId)) {
                        return baseTree.name;
                    }
                }
                parent = dataAccess.getParent(parent);
            }
            return null;
        }

        /**
         * Collects the "entry" attributes from the leaf up to, but not including, the ancestor
         * tree's root.
         */
        private List getVirtualAncestorList(Item item) {
            List parents = new ArrayList();
            while (item != null && !item.isRoot()) {
                parents.add(item.getAttribute("entry"));
                item = item.getParent();
            }
            return parents;
        }

        /**
         * For each data ancestor of entry, each virtual reference to it becomes a child item
         * storing the reference and the referenced entry's id. The walk then recurses from the
         * reference's data parent, so every link path upward is recorded.
         */
        private void createAncestorTree(DataEntry entry, Item item, Bag ancestorTree, List leaves) {
            List virtuals = dataAccess.getVirtualReferences(entry);
            while (entry != null) {
                virtuals = dataAccess.getVirtualReferences(entry);
                if (virtuals.size() > 0) {
                    for (Iterator iterator = virtuals.iterator(); iterator.hasNext();) {
                        DataEntry virt = (DataEntry) iterator.next();
                        Item virtItem = ancestorTree.create();
                        virtItem.setAttribute("entry", virt);
                        virtItem.setAttribute("id", entry.getId());
                        item.put(virtItem, "id");
                        leaves.add(virtItem);
                        createAncestorTree(dataAccess.getParent(virt), virtItem, ancestorTree, leaves);
                    }
                }
                entry = dataAccess.getParent(entry);
            }
        }

        /**
         * Climbs from the entry toward a tree root. When an ancestor's id matches a virtual
         * ancestor, that virtual entry replaces it and is removed from the caller's list, so each
         * is used once. The climb then continues from the substitute's parent. The list is
         * reversed into root-first order.
         */
        private List<DataEntry> getAncestors(DataEntry entry, List virtualAncestors) {
            List ancestors = new ArrayList();
            while (entry != null) {
                for(Iterator iterator = virtualAncestors.iterator(); iterator.hasNext(); ) {
                    DataEntry virtual = (DataEntry) iterator.next();
                    if (entry.getId().equals(virtual.getId())) {
                        entry = virtual;
                        virtualAncestors.remove(virtual);
                        break;
                    }
                }
                ancestors.add(entry);
                if (matchesRoot(entry)) {
                    break;
                }
                entry = dataAccess.getParent(entry);
            }
            Collections.reverse(ancestors);
            return ancestors;
        }

        /**
         * Returns true when the entry is the root of any defined tree, not only the tree being
         * searched.
         */
        private boolean matchesRoot(DataEntry entry) {
            for (Iterator iterator = trees.values().iterator(); iterator.hasNext();) {
                BaseTree baseTree = (BaseTree) iterator.next();
                if (entry.getId().equals(baseTree.rootId)) {
                    return true;
                }
            }
            return false;
        }

    }
}
