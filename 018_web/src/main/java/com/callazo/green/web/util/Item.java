/*
 * An Item is a node in a tree kept inside a Bag. Its attributes, the names it gives its children
 * and its links to its parents are all maps of ItemRef handles, which the bag resolves to strings,
 * values and other items. Paths are runs of names joined by the bag's delimiter. find walks them
 * from this item and creates missing items only when asked, while link and unlink keep each
 * child's parents map and its parent's children map in step. An item can have several parents.
 * With a thread-safe bag, every map is a synchronized wrapper.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;

public class Item
    {
        // key is attribute id, value is attribute value id
        Map attribs;
        // key is parent id, value is parent data
        Map parents;
        // key is child name id, value is child item id
        Map children;
        /**
         * Stamp taken from the bag at creation. A child's parents map is keyed by this value, and
         * unlink passes it to bag.delObject.
         */
        ItemRef id;

        Bag bag;

        /**
         * The item takes its ID from the bag and copies the bag's thread-safety choice into its
         * three maps.
         */
        public Item(Bag target)
        {
            bag = target;
            id = bag.getStamp();
            if (bag.isThreadSafe()) {
                parents = Collections.synchronizedMap(new LinkedHashMap());
                attribs = Collections.synchronizedMap(new LinkedHashMap());
                // children is a ListOrderedMap, possibly wrapped, so sibling order is kept and the
                // previous, next, index, first and last queries can work by position.
                children = Collections.synchronizedMap(new ListOrderedMap());
            } else {
                parents = new LinkedHashMap();
                attribs = new LinkedHashMap();
                children = new ListOrderedMap();
            }
        }

        public boolean isRoot()
        {
            // True only when this item equals the bag's contents item, the root of its tree.
            if (bag.getContents().equals(this))
                return true;
            return false;
        }

        public Item getParent()
        {
            // Meant for a single parent: more than one throws, none returns null, and otherwise
            // the one parent ref is resolved through the bag.
            if (parents.size() > 1)
                throw new CJRuntimeException("getFirstParent called on bag with multiple parents, use getParents() instead.");

            if (parents.isEmpty())
                return null;
            ItemRef ref = (ItemRef) parents.keySet().iterator().next();
            return (Item) bag.getObject(ref);
        }

        public Item[] getParents()
        {
            // Returns null rather than an empty array when there are no parents, or when none of
            // the parent refs still resolves in the bag. Unresolved refs are skipped.
            if (parents.isEmpty())
                return null;
            ArrayList al = new ArrayList();
            Set ps = parents.keySet();
            Iterator itr = ps.iterator();
            Object obj;
            while (itr.hasNext()) {
                obj = bag.getObject((ItemRef) itr.next());
                if (obj == null)
                    continue;
                al.add(obj);
            }
            if (al.isEmpty())
                return null;
            return (Item[]) al.toArray(new Item[0]);
        }

        public ItemRef getParentByRef()
        {
            // Same rules as getParent, but it returns the parent's ref without resolving it.
            if (parents.size() > 1)
                throw new CJRuntimeException("getFirstParentByRef called on bag with multiple parents, use getParentByRef() instead.");
            if (parents.isEmpty())
                return null;
            return (ItemRef) parents.keySet().iterator().next();
        }

        public ItemRef[] getParentsByRef()
        {
            // Returns the parent refs in link order, or null when there are none.
            if (parents.isEmpty())
                return null;
            return (ItemRef[]) parents.keySet().toArray(new ItemRef[0]);
        }

        public boolean hasAttribute(String attribute)
        {
            try {
                // The attribute name is first mapped to its bag string ref; any exception in that
                // lookup reports false.
                return attribs.containsKey(bag.getString(attribute));
            } catch (Exception e) {
                return false;
            }
        }

        public Object getAttribute(String attribute)
        {
            try {
                // Resolves the name to its ref, then resolves the stored value ref to the value;
                // any exception yields null.
                return bag.getObject((ItemRef) attribs.get(bag.getString(attribute)));
            } catch (Exception e) {
                return null;
            }
        }

        public Object getAttribute(String path, String attribute)
        {
            // The path lookup never creates items; an unresolved path returns null.
            Item item = find(path, false);
            if (item == null) {
                return null;
            }
            return item.getAttribute(attribute);
        }

        // this method returns itself to allow chaining of .setAttribute.setAttribute
        public Item setAttribute(String attribute, Object value)
        {
            // For attribute names listed in bag.keys, a change of value removes this item's ID
            // from the index set of the old value, so keydex stops listing it under a value it no
            // longer has.
            if (bag.keys.contains(attribute) && hasAttribute(attribute)) {
                Object old = getAttribute(attribute);
                Set oks = (Set) ((Map) bag.keydex.get(attribute)).get(old);
                if (oks != null && (old == null ? value != null : !old.equals(value)))
                    oks.remove(getID());
            }
            // The attribute name is stored with putObject(..., true) and the value with
            // putObject(..., false). The pair of refs replaces any earlier entry for that name.
            attribs.put(bag.putObject(attribute, true), bag.putObject(value, false));
            if (bag.keys.contains(attribute)) {
                // keydex maps each indexed attribute name to a map from value to the set of item
                // IDs that hold that value.
                Map kdm = (Map) bag.keydex.get(attribute);
                if (kdm.containsKey(value)) {
                    Set kds = (Set) kdm.get(value);
                    Iterator itr = kds.iterator();
                    ItemRef tir;
                    while (itr.hasNext()) {
                        tir = (ItemRef) itr.next();
                        // While adding to an existing set, IDs found neither in bag.objects nor in
                        // bag.pending are dropped from it.
                        if (!bag.objects.containsKey(tir) && !bag.pending.contains(tir))
                            itr.remove();
                    }
                    if (!kds.contains(getID()))
                        kds.add(getID());
                } else {
                    // This is the first item with this value, so a new insertion-ordered set is
                    // created, synchronized for a thread-safe bag.
                    Set kds;
                    if (bag.isThreadSafe()) {
                        kds = Collections.synchronizedSet(new LinkedHashSet());
                        kds.add(getID());
                        kdm.put(value, kds);
                    } else {
                        kds = new LinkedHashSet();
                        kds.add(getID());
                        kdm.put(value, kds);
                    }
                }
            }
            return this;
        }

        public String getNameCalledBy(ItemRef parent)
        {
            // Answers only for an actual parent; the name comes from the bag's record of what that
            // parent calls this item.
            if (parents.containsKey(parent))
                return bag.getNameUsedBy(parent, id);
            else
                return null;
        }

        public String getNameCalledBy(Item parent)
        {
            return getNameCalledBy(parent.id);
        }

        // this method returns the success of the operation
        public boolean setAttribute(String path, String attribute, Object value)
        {
            // Unlike the one-level setAttribute, this never creates items: an unresolved path
            // returns false and nothing is set.
            Item item = find(path, false);
            if (item == null) {
                return false;
            } else {
                item.setAttribute(attribute, value);
            }
            return true;
        }

        public boolean sortItemsByAttribute(String attribute)
        {
            return sortItemsByAttribute(attribute, null);
        }

        public boolean sortItemsByAttribute(String attribute, Comparator comp)
        {
            // atts gets sorted, while lk and lv keep each child's value and name ref side by side
            // in the original order. Example: children X, Y, Z with values b, a, b sort to a, b,
            // b. The a matches Y, the first b matches X (index 0 once Y's pair is removed), and
            // the second b matches Z. Equal values therefore keep their old relative order.
            List atts = new ArrayList();
            List lk = new ArrayList();
            List lv = new ArrayList();

            ItemRef kir;
            Object abj;
            ItemRef air;
            Item child;
            Iterator itr = children.keySet().iterator();
            while (itr.hasNext()) {
                kir = (ItemRef) itr.next();
                child = (Item) bag.getObject((ItemRef) children.get(kir));
                try {
                    // A name unknown to the bag, or any other exception, returns false before
                    // anything is reordered.
                    air = (ItemRef) child.attribs.get(bag.getString(attribute));
                } catch (Exception e) {
                    return false;
                }
                abj = bag.getObject(air);
                atts.add(abj);
                lk.add(abj);
                lv.add(kir);
            }

            // With no comparator the values must be mutually Comparable. A failed sort returns
            // false and leaves children unchanged.
            try {
                if (comp == null) {
                    Collections.sort(atts);
                } else {
                    Collections.sort(atts, comp);
                }
            } catch (Exception e) {
                return false;
            }

            Map neworder;
            if (bag.isThreadSafe())
                neworder = Collections.synchronizedMap(new ListOrderedMap());
            else
                neworder = new ListOrderedMap();

            itr = atts.iterator();
            while (itr.hasNext()) {
                Object key = itr.next();
                int index = lk.indexOf(key);
                ItemRef name = (ItemRef) lv.get(index);
                neworder.put(name, children.get(name));
                // Removing the matched pair makes the next indexOf on an equal value find the next
                // child that holds it.
                lk.remove(index);
                lv.remove(index);
                children.remove(name);
            }
            // The rebuilt map replaces children, synchronized again when the bag is thread-safe.
            children.clear();
            children = null;
            children = neworder;
            return true;
        }

        public boolean sortItems()
        {
            return sortItems(null);
        }

        public boolean sortItems(Comparator comp)
        {
            // Children are sorted by their names: each key of children is a name ref, and
            // resolving it through the bag gives the name.
            List kids = new ArrayList();
            Iterator itr = children.keySet().iterator();
            while (itr.hasNext()) {
                kids.add(bag.getObject((ItemRef) itr.next()));
            }

            try {
                if (comp == null) {
                    Collections.sort(kids);
                } else {
                    Collections.sort(kids, comp);
                }
            } catch (Exception e) {
                return false;
            }

            Map neworder;
            if (bag.isThreadSafe())
                neworder = Collections.synchronizedMap(new ListOrderedMap());
            else
                neworder = new ListOrderedMap();

            itr = kids.iterator();
            while (itr.hasNext()) {
                Object key = itr.next();
                // Each sorted name is mapped back to its ref through bag.strhash, so the same
                // child entry is carried into the new order.
                ItemRef ir = (ItemRef) bag.strhash.get(key);
                neworder.put(ir, children.get(ir));
                children.remove(ir);
            }
            children.clear();
            children = null;
            children = neworder;
            return true;
        }

        public boolean sortAttributes()
        {
            return false;
        }

        public boolean sortAttributes(Comparator comp)
        {
            return false;
        }

        public Iterator<ItemRef> getChildIterator()
        {
            // Yields child item refs, not names, in the current sibling order.
            return children.values().iterator();
        }

        public List<Item> getChildren()
        {
            // This local list shadows the children field; each ref is resolved with bag.getItem.
            List<Item> children = new ArrayList<Item>();
            for (Iterator<ItemRef> iterator = getChildIterator(); iterator.hasNext();)
            {
                ItemRef ir = iterator.next();
                children.add(bag.getItem(ir));
            }
            return children;
        }

        // name must be child of the current item
        // returns null if it does not have a previous sibling
        // throws CJRuntimeException if name contains the path delimiter
        public Item getPrevChild(String childName)
        {
            // A name that contains the delimiter is a path, not a direct child, and is rejected.
            // Otherwise the name ref's previous key in sibling order is resolved to the child
            // item, or null is returned for the first child.
            ListOrderedMap lochildren = orderedChildren();

            if (childName.indexOf(bag.delim) > -1)
                throw new CJRuntimeException("name must be a child of the current item");
            else {
                ItemRef childKey = bag.getString(childName);
                ItemRef prevkey = (ItemRef) lochildren.previousKey(childKey);
                if (prevkey == null)
                    return null;
                else
                    return (Item) bag.getObject((ItemRef) children.get(prevkey));
            }
        }

        /**
         * Returns the index of the specified child item.
         *
         * @param childName Child item name
         * @return Index of child item starting at zero.
         */
        public int getChildIndex(String childName)
        {
            // Returns ListOrderedMap's index of the name ref, or -1 when it is not among the
            // children keys.
            ListOrderedMap lochildren = orderedChildren();

            if (childName.indexOf(bag.delim) > -1)
                throw new CJRuntimeException("name must be a child of the current item");
            else {
                ItemRef childKey = bag.getString(childName);
                return lochildren.indexOf(childKey);
            }
        }

        // name must be child of the current item
        public Item getNextChild(String childName)
        {
            // Mirrors getPrevChild and returns null for the last child.
            ListOrderedMap lochildren = orderedChildren();

            if (childName.indexOf(bag.delim) > -1)
                throw new CJRuntimeException("name must be a child of the current item");
            else {
                ItemRef childKey = bag.getString(childName);
                ItemRef nextkey = (ItemRef) lochildren.nextKey(childKey);
                if (nextkey == null)
                    return null;
                else
                    return (Item) bag.getObject((ItemRef) children.get(nextkey));
            }
        }

        private ListOrderedMap orderedChildren()
        {
            // A plain children map is used as is. A synchronized wrapper is copied while holding
            // its lock, since Collections.synchronizedMap locks on the wrapper, so positional
            // queries run on a snapshot.
            if (children instanceof ListOrderedMap)
                return (ListOrderedMap) children;
            ListOrderedMap copy = new ListOrderedMap();
            synchronized (children) {
                copy.putAll(children);
            }
            return copy;
        }

        // returns null if it does not have a last child
        public Item getLastChild()
        {
            ListOrderedMap lochildren = orderedChildren();

            // The size check comes first because ListOrderedMap.lastKey throws on an empty map;
            // otherwise the last name key is resolved to its child item.
            if (lochildren.size() < 1)
                return null;
            else {
                ItemRef lastKey = (ItemRef) lochildren.lastKey();
                if (lastKey == null) {
                    return null;
                } else
                    return (Item) bag.getObject((ItemRef) children.get(lastKey));
            }
        }

        // returns null if it does not have a first child
        public Item getFirstChild()
        {
            ListOrderedMap lochildren = orderedChildren();

            // Works like getLastChild, using the first name key.
            if (lochildren.size() < 1)
                return null;
            else {
                ItemRef lastKey = (ItemRef) lochildren.firstKey();
                if (lastKey == null) {
                    return null;
                } else
                    return (Item) bag.getObject((ItemRef) children.get(lastKey));
            }
        }

        // this method places the new item as a child named by the value of the given attribute
        public boolean put(Item item, String byattribute)
        {
            // The child's name is the string form of the attribute value. A null item or a missing
            // attribute returns false without linking.
            if (item == null)
                return false;
            if (item.hasAttribute(byattribute)) {
                return put(item.getAttribute(byattribute).toString(), item);
            } else
                return false;
        }

        // this method allows an item to be placed as a sibling of the last item in the path
        // byattribute allows the name of the placed item to be determined as the value of a given
        // attribute
        public boolean put(String path, Item item, String byattribute)
        {
            if (path == null || item == null)
                return false;
            // Example with delimiter '.': path a.b and attribute value x place the item at a.b.x.
            // An empty path places it directly under this item as x.
            if (item.hasAttribute(byattribute)) {
                if (path.equals("")) {
                    return put(item.getAttribute(byattribute).toString(), item);
                } else {
                    return put(path + bag.delim + item.getAttribute(byattribute), item);
                }
            } else {
                return false;
            }
        }

        // this method implies that the new item is to be placed as a sibling of the last item
        // in the path
        public boolean put(String path, Item item)
        {
            if (path == null || item == null)
                return false;

            Item target;
            String parent;
            String name;
            // A path without the delimiter links the item straight under this item, with an empty
            // parent name. Example with '.': a.b.c splits into name c, parent path a.b and parent
            // name b. a.b is found or created, and the item is linked under it as c.
            if (path.indexOf(bag.delim) == -1) {
                name = path;
                parent = "";
                target = this;
            } else {
                name = path.substring(path.lastIndexOf(bag.delim) + bag.delim.length(), path.length());
                path = path.substring(0, path.lastIndexOf(bag.delim));
                if (path.indexOf(bag.delim) == -1) {
                    parent = path;
                } else {
                    parent = path.substring(path.lastIndexOf(bag.delim) + bag.delim.length(), path.length());
                }
                target = find(path, true);
            }
            // Always returns true. An existing child with the same name under the target is
            // replaced in its children map.
            link(item, target, new Parent(parent, name));
            return true;
        }

        public boolean has(String path)
        {
            // Read-only lookup: missing items are not created.
            if (find(path, false) == null)
                return false;
            else
                return true;
        }

        public boolean hasChildren(String path)
        {
            Item target = find(path, false);
            if (target == null)
                return false;
            return target.hasChildren();
        }

        public boolean hasChildren()
        {
            return !children.isEmpty();
        }

        public Item get(String path)
        {
            return find(path, false);
        }

        public ItemRef getItemRef(String path)
        {
            Item item = find(path, false);
            if (item == null)
                return null;
            return item.getID();
        }

        public boolean del(String path)
        {
            Item target;
            Item obj = find(path, false);
            if (obj == null)
                return false;
            Item parent;

            // The parent is this item for a single name; otherwise it is the item at the path
            // without its last segment.
            if (path.indexOf(bag.delim) == -1)
                parent = this;
            else
                parent = find(path.substring(0, path.lastIndexOf(bag.delim)), false);

            if (parent == null) {
                return false;
            }
            target = obj;
            return unlink(target, parent);
        }

        public boolean removeChildren()
        {
            boolean failed = false;
            // The values are copied first because unlink removes entries from children during the
            // loop. Every child is tried, and the result is false if any of them fails to unlink.
            List kids = new ArrayList(children.values());
            Iterator itr = kids.iterator();
            ItemRef ir;
            while (itr.hasNext()) {
                ir = (ItemRef) itr.next();
                if (!unlink(bag.getItem(ir), this))
                    failed = true;
            }
            return !failed;
        }

        public ItemRef getID()
        {
            return id;
        }

        public String getName(ItemRef whoasks)
        {
            // Gives the name this item has under the parent whoasks, taken from the cname of the
            // stored Parent data; null when whoasks is not a parent.
            Object obj = parents.get(whoasks);
            if (obj == null)
                return null;
            else
                return (String) bag.getObject(((Parent) obj).cname);
        }

        private Item find(String path, boolean create)
        {
            // The delimiter is escaped with a backslash for String.split's regular expression.
            String[] ptoks = path.split("\\" + bag.delim);
            Item item = this;

            // The empty string is registered in the bag so the first created item gets the empty
            // name as its parent name, the same as put uses for top-level links.
            ItemRef psid = bag.getString("");
            if (psid == null)
                psid = bag.putObject("", true);
            ItemRef csid = null;
            for (int i = 0; i < ptoks.length; i++) {
                csid = bag.getString(ptoks[i]);
                // Each step follows a child by its name ref. psid keeps the previous segment's
                // ref, which names the parent of a newly created item.
                if (csid != null && item.children.containsKey(csid)) {
                    item = (Item) bag.getObject((ItemRef) item.children.get(csid));
                    psid = csid;
                } else {
                    // Without create, an unknown name or child ends the lookup before any bag
                    // string is added.
                    if (!create) {
                        return null;
                    }
                    // Missing intermediate items are created and linked under their parent as
                    // (previous segment, this segment). The name is counted for this link, also
                    // when another item already uses the same string, as unlink releases it.
                    csid = bag.putObject(ptoks[i], true);
                    Item child = new Item(bag);
                    link(child, item, new Parent(psid, csid));
                    item = child;
                    psid = csid;
                }
            }
            return item;
        }

        private boolean link(Item item, Item target, Parent pdata)
        {
            // The item is registered in the bag, its ref is stored under the name in the target's
            // children, and the Parent data is stored under the target's ID in the item's parents.
            ItemRef oid = bag.putObject(item, false);
            target.children.put(pdata.cname, oid);
            ItemRef parent = target.getID();
            // Removing before putting moves an existing link to the end of the item's
            // insertion-ordered parents map and replaces its data.
            if (item.parents.containsKey(parent))
                item.parents.remove(parent);
            item.parents.put(parent, pdata);
            return true;
        }

        private boolean unlink(Item item, Item target)
        {
            // Returns false unless item is linked under target. Both map entries are removed, then
            // the item's ID and the child name ref are passed to bag.delObject.
            if (item == null || target == null)  // should not happen
                return false;
            ItemRef pid = target.getID();
            if (item.parents.containsKey(pid)) {
                ItemRef csid = ((Parent) item.parents.get(pid)).cname;
                item.parents.remove(pid);
                target.children.remove(csid);
                bag.delObject(item.getID());
                bag.delObject(csid);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Parent data stored in a child's parents map. pname is the parent's own name and cname is
         * the name under which the parent lists the child, both as bag string refs.
         */
        class Parent
        {
            public ItemRef pname;
            public ItemRef cname;

            public Parent(ItemRef origpname, ItemRef origcname)
            {
                pname = origpname;
                cname = origcname;
            }

            public Parent(String origpname, String origcname)
            {
                // Both strings are registered with putObject(..., true), and their refs are kept.
                pname = bag.putObject(origpname, true);
                cname = bag.putObject(origcname, true);
            }
        }

        public void dump()
        {
            dump(null, false);
        }

        public void dumpIDs()
        {
            dump(null, true);
        }

        protected void dump(String prefix, boolean uuids)
        {
            // Prints attributes as prefix:name=value lines, then each child as the prefix plus its
            // ID and name, recursing with one more tab of indent. With uuids true only refs are
            // printed. Otherwise each ref is followed by '-' and its resolved object, with
            // out(null) for a null value.
            if (prefix == null)
                prefix = "";
            Item item;
            Iterator itr = attribs.keySet().iterator();
            while (itr.hasNext()) {
                ItemRef aid = (ItemRef) itr.next();
                out(prefix);
                out(":");
                if (uuids)
                    out(aid.toString());
                else
                    out(aid.toString() + '-' + bag.getObject(aid).toString());
                out("=");
                ItemRef oid = (ItemRef) attribs.get(aid);
                if (uuids) {
                    out(oid.toString());
                } else {
                    out(oid.toString() + '-');
                    if (bag.getObject(oid) == null)
                        out(null);
                    else
                        out(bag.getObject(oid).toString());
                }
                out("\r\n");
            }
            itr = children.keySet().iterator();
            while (itr.hasNext()) {
                ItemRef oid, nid;
                nid = (ItemRef) itr.next();
                oid = (ItemRef) children.get(nid);
                item = (Item) bag.getObject(oid);
                out(prefix);
                if (uuids) {
                    out(item.id.toString() + ' ');
                    out(bag.getObject(nid) + "\r\n");
                } else {
                    out(item.id.toString() + '-' + bag.getObject(nid) + "\r\n");
                }
                item.dump(prefix + "\t", uuids);
            }
        }

        public void dumpParents()
        {
            // Prints the parent name recorded in each parent link, one per line.
            Parent parent;
            Iterator itr = parents.keySet().iterator();
            while (itr.hasNext()) {
                parent = (Parent) parents.get(itr.next());
                out(bag.getObject(parent.pname).toString());
                out("\r\n");
            }

        }

        public void dumpItemList(Object[] items)
        {
            // Every element must be an Item; each one is dumped in full.
            for (int i = 0; i < items.length; i++) {
                ((Item) items[i]).dump();
            }
        }

        protected void out(String str)
        {
            // All dump output goes through this method to System.out.
            System.out.print(str);
        }
    }
