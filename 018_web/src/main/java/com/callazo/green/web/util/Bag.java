/*
 * Stores Items, interned Strings and other values in one map keyed by ItemRef, each wrapped with a
 * reference count so that a stored entry can be referenced more than once and freed when its last
 * use is deleted. putObject adds entries or raises their counts, and delObject lowers them,
 * cascading to children and indirection entries when a count reaches zero. getObject resolves
 * entries and follows indirection refs. Items made through create stay in a pending list until
 * putObject stores them. Attribute indexes map a value to a set of ItemRefs, and getByIndex drops
 * refs whose objects are gone.
 */
package com.callazo.green.web.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class Bag
{
    /**
     * Default path delimiter; main addresses nested items with dotted paths such as
     * "Fiction.Fantasy".
     */
    public static final String DELIM = ".";

    /**
     * ItemRef to ObjectWrapper for every value passed to putObject, starting with the root.
     */
    protected    Map                  objects;
    /**
     * Interning table: each distinct String value maps to the ItemRef of its one shared entry.
     */
    protected    Map                  strhash;
    protected    Set                  keys;
    /**
     * Indexed attribute name to a map of attribute value to a Set of ItemRef; keys lists the
     * attribute names that have such a map.
     */
    protected    Map                  keydex;
    /**
     * IDs of Items returned by create and not yet stored through putObject.
     */
    protected    List                 pending;
    protected    Stack                reref;

    protected    String               delim;
    protected    boolean              threadsafe;
    private      Item                 root;
    private      long                 objcount;
    /**
     * Lock object for getStamp; it holds the initial count and is not updated as objcount grows.
     */
    private      Long                 objcounttex;

    public Bag()
    {
        this(false);
    }

    /**
     * setDefaults must run first, since it builds the maps that putObject writes; the root is
     * stored directly and never enters the pending list.
     */
    public Bag(boolean threadsafe)
    {
        this.threadsafe = threadsafe;
        setDefaults();
        root = new Item(this);
        putObject(root, false);
    }

    public Item create()
    {
        Item item = new Item(this);
        // Stays here until putObject stores the item, which removes it.
        pending.add(item.getID());
        return item;
    }

    public Item getContents()
    {
        return(root);
    }

    private void setDefaults()
    {
        this.delim         =  DELIM;
        this.objcount      = 0;
        this.objcounttex   = new Long(objcount);
        this.reref         = new Stack();

        // The synchronized wrappers, and the per-attribute maps later made in createIndexOn,
        // follow the flag fixed in the constructor.
        if(isThreadSafe())
        {
            this.objects       = Collections.synchronizedMap(new LinkedHashMap());
            this.strhash       = Collections.synchronizedMap(new LinkedHashMap());
            this.keydex        = Collections.synchronizedMap(new LinkedHashMap());
            this.keys          = Collections.synchronizedSet(new LinkedHashSet());
            this.pending       = Collections.synchronizedList(new ArrayList());
        }
        else
        {
            this.objects       = new LinkedHashMap();
            this.strhash       = new LinkedHashMap();
            this.keydex        = new LinkedHashMap();
            this.keys          = new LinkedHashSet();
            this.pending       = new ArrayList();
        }
    }

    public void setDelim(String value)
    {
        this.delim = value;
    }

    public String getDelim()
    {
        return(delim);
    }

    /**
     * Discards all contents and rebuilds fresh maps and a new root; objcount restarts at 0, so new
     * ItemRef numbers repeat those issued before.
     */
    public void empty()
    {
        root = null;
        objects.clear();   objects = null;
        strhash.clear();   strhash = null;
        keydex.clear();    keydex  = null;
        keys.clear();      keys    = null;
        pending.clear();   pending = null;
        setDefaults();
        root = new Item(this);
        putObject(root, false);
    }

    public boolean isThreadSafe()
    {
        return(threadsafe);
    }

    public boolean createIndexOn(String attribute)
    {
        // Repeat calls for the same attribute change nothing, and the result is always true.
        if(!keys.contains(attribute))
        {
            keys.add(attribute);
            if(!keydex.containsKey(attribute))
            {
                if(isThreadSafe())
                    keydex.put(attribute, Collections.synchronizedMap(new LinkedHashMap()));
                else
                    keydex.put(attribute, new LinkedHashMap());
            }
        }
        return(true);
    }

    public ItemRef[] getRefsByIndex(String attribute, Object value)
    {
        if(keys.contains(attribute))
        {
            Map kdm = (Map) keydex.get(attribute);
            if(kdm.containsKey(value))
            {
                Set kds = (Set) kdm.get(value);
                // Refs are returned without checking that their objects still exist; null means
                // the attribute is not indexed or the value has no entry.
                return((ItemRef[]) kds.toArray(new ItemRef[kds.size()]));
            }
        }
        return(null);
    }

    public Object[] getByIndex(String attribute, Object value)
    {
        if(keys.contains(attribute))
        {
            Map kdm = (Map) keydex.get(attribute);
            if(kdm.containsKey(value))
            {
                Set kds = (Set) kdm.get(value);

                Iterator itr = kds.iterator();
                ArrayList al = new ArrayList();
                while(itr.hasNext())
                {
                    Object obj = getObject((ItemRef) itr.next());
                    // Refs whose objects are gone are removed from the index set during this read;
                    // entries that are not Items are skipped.
                    if(obj == null) itr.remove();
                    else
                        if(obj instanceof Item) al.add(obj);
                }
                // Returns null rather than an empty array when nothing remains.
                if(al.isEmpty()) return(null);
                else return(al.toArray());
            }
        }
        return(null);
    }

    public boolean hasByIndex(String attribute, Object value)
    {
        if (keys.contains(attribute))
        {
            Map kdm = (Map) keydex.get(attribute);
            // Presence of the value key alone decides, so a value whose set holds only stale refs,
            // or none, still answers true.
            if (kdm.containsKey(value))
            {
                return true;
            }
            return false;
        } else
        {
            return false;
        }
    }

    protected ItemRef getString(String value)
    {
        if(strhash.containsKey(value))
            return((ItemRef) strhash.get(value));
        return(null);
    }

    protected Object getObject(ItemRef id)
    {
        if(objects.containsKey(id))
        {
            Object obj = ((ObjectWrapper) objects.get(id)).object;
            // An entry holding an ItemRef is an indirection, and up to two hops are followed.
            // Example: putObject("x", false) stores sid -> "x" and id -> sid, so getObject(id)
            // goes from id to sid and returns "x".
            if(obj instanceof ItemRef)
            {
                obj = ((ObjectWrapper) objects.get(obj)).object;
                if(obj instanceof ItemRef)
                    return(((ObjectWrapper) objects.get(obj)).object);
                else
                    return(obj);
            }
            else return(obj);
        }
        return(null);
    }

    public Item getItem(ItemRef id)
    {
        Object obj = getObject(id);
        if(obj instanceof Item)
            return((Item) obj);
        return(null);
    }

    public Item getItem(String id)
    {
        Object obj = getObject(new ItemRef(id));
        if(obj instanceof Item)
            return((Item) obj);
        return(null);
    }

    protected ItemRef putObject(Object value, boolean single)
    {
        // An Item is keyed by its own ID; storing the same Item again only raises its count, and
        // the single flag from the first store is kept.
        if(value instanceof Item)
        {
            Item item = (Item) value;
            ItemRef id = item.getID();
            if(pending.contains(id)) pending.remove(id);
            if(!objects.containsKey(id))
                objects.put(id, new ObjectWrapper(item, single));
            else
            {
                ObjectWrapper ow = (ObjectWrapper) objects.get(id);
                ow.inc();
            }
            return(id);
        }
        else
        {
            if(value instanceof String)
            {
                ItemRef sid;

                // Equal strings share one entry whose count rises with each use.
                if(strhash.containsKey(value))
                {
                    sid = (ItemRef) strhash.get(value);
                    ObjectWrapper ow = (ObjectWrapper) objects.get(sid);
                    ow.inc();
                }
                else
                {
                    sid = getStamp();
                    strhash.put(value, sid);
                    objects.put(sid, new ObjectWrapper(value, false));
                }
                // With single, the caller gets the shared ID directly; otherwise a new indirection
                // entry gives each use its own ID to release. Example: putting "Title" twice
                // non-single gives shared entry n with count 2 plus indirection IDs n+1 and n+2,
                // each with count 1.
                if(single) return(sid);
                else
                {
                    ItemRef id = getStamp();
                    objects.put(id, new ObjectWrapper(sid, false));
                    return(id);
                }
            }
            else
            {
                // Other values are never shared: each call makes a new entry.
                ItemRef id = getStamp();
                objects.put(id, new ObjectWrapper(value, single));
                return(id);
            }
        }
    }

    protected void delObject(ItemRef ir)
    {
        ObjectWrapper ow = (ObjectWrapper) objects.get(ir);
        ow.dec();

        if(ow.count == 0)
        {
            Object obj = ow.object;
            if(strhash.containsValue(ir))                          // this fails if an object with multiple instances of
                strhash.remove(((ObjectWrapper) objects.get(ir)).object);  //  obj.equals(obj) == false is inserted into the bag
            if(obj instanceof Item)
            {
                Item item = (Item) obj;
                // A child still linked to another parent only loses this parent's link; one with a
                // single parent is released recursively, which cascades down its own children.
                if(item.hasChildren())
                {
                    Iterator chr = item.children.keySet().iterator();
                    while(chr.hasNext())
                    {
                        ItemRef cid = (ItemRef) item.children.get(chr.next());
                        Item child = (Item) getObject(cid);
                        if(child.parents.size() == 1)
                            delObject(cid);
                        else child.parents.remove(ir);
                    }
                }
            }
            // Releasing an indirection entry also releases the shared string entry it points at,
            // undoing the extra count that putObject added.
            if(obj instanceof ItemRef)
                delObject((ItemRef) obj);
            objects.remove(ir);
        }
    }

    /**
     * Returns the name one item uses for the other when they are directly linked. If the caller is
     * a parent of the callee, it returns the cname on that link; if the callee is a parent of the
     * caller, it returns the pname on that link; otherwise it returns null.
     */
    public String getNameUsedBy(ItemRef caller, ItemRef callee)
    {
        Item cr = (Item) getObject(caller);
        Item ce = (Item) getObject(callee);
        if(ce.parents.containsKey(caller))
            return((String) getObject(((Item.Parent)ce.parents.get(caller)).cname));
        else
        {
            if(cr.parents.containsKey(callee))
                return((String) getObject(((Item.Parent)cr.parents.get(callee)).pname));
            else
                return(null);
        }
    }

    /**
     * Reference-counted holder for one stored value; count starts at 1 for the store that creates
     * it.
     */
    class ObjectWrapper
    {
        public Object object;
        public boolean single;
        public int count;

        public ObjectWrapper(Object object, boolean single)
        {
            this.object = object;
            this.single = single;
            this.count  = 1;
        }

        public int inc()
        {
            /* not synchronized; only called from putObject */
            return (++count);
        }

        public int dec()
        {
            /* not synchronized; only called from delObject */
            if (count <= 0) return (count = 0);
            else return (--count);
        }
    }

    /**
     * Pre-increment makes the first stamp of a bag 1; stamps stay unique until empty resets
     * objcount.
     */
    protected ItemRef getStamp()
    {
        synchronized(objcounttex)
        {
            return(new ItemRef(++objcount));
        }
    }

    /**
     * Demonstration: builds catalog items, indexes them by Rank and places the same items under
     * several paths so they have more than one parent. It prints listings, then removes paths and
     * prints again to show the effect.
     */
    public static void main(String args[])
    {
        Bag bag = new Bag();
        Item root = bag.getContents();
        bag.createIndexOn("Rank");

        Item book1 = bag.create();
        book1.setAttribute("Author",            "J. K. Rowling");
        book1.setAttribute("Title", "Harry Potter and the Half-Blood Prince");
        book1.setAttribute("Publisher",         "Scholastic, Inc.");
        book1.setAttribute("Pages",             "?");
        book1.setAttribute("Rank",              "?");

        Item book2 = bag.create();
        book2.setAttribute("Author",            "J. K. Rowling");
        book2.setAttribute("Title", "Harry Potter and the Order of the Phoenix");
        book2.setAttribute("Publisher",         "Scholastic, Inc.");
        book2.setAttribute("Pages",             "870");
        book2.setAttribute("Rank",              "2");

        Item book3 = bag.create();
        book3.setAttribute("Author",            "J. K. Rowling");
        book3.setAttribute("Title", "Harry Potter and the Sorcerer's Stone");
        book3.setAttribute("Publisher",         "Scholastic, Inc.");
        book3.setAttribute("Pages",             "309");
        book3.setAttribute("Rank",              "2");

        Item book4 = bag.create();
        book4.setAttribute("Author",            "J. K. Rowling");
        book4.setAttribute("Title", "Harry Potter and the Chamber of Secrets");
        book4.setAttribute("Publisher",         "Scholastic, Inc.");
        book4.setAttribute("Pages",             "352");
        book4.setAttribute("Rank",              "2");

        Item book5 = bag.create();
        book5.setAttribute("Author","J. K. Rowling");
        book5.setAttribute("Title", "Harry Potter and the Goblet of Fire");
        book5.setAttribute("Publisher", "Scholastic, Inc.");
        book5.setAttribute("Pages", "734");
        book5.setAttribute("Rank", "3");

        Item book6 = bag.create();
        book6.setAttribute("Author",            "J. K. Rowling");
        book6.setAttribute("Title", "Harry Potter and the Prisoner of Azkaban");
        book6.setAttribute("Publisher",         "Scholastic, Inc.");
        book6.setAttribute("Pages",             "435");
        book6.setAttribute("Rank",              "1");

        Item book7 = bag.create();
        book7.setAttribute("Author",            "Orson Scott Card");
        book7.setAttribute("Title",             "Ender's Game");
        book7.setAttribute("Publisher",         "Tor Books");
        book7.setAttribute("Pages",             "226");
        book7.setAttribute("Rank",              "1");

        Item book8 = bag.create();
        book8.setAttribute("Author",            "Zahi Hawass");
        book8.setAttribute("Photographer",      "Kenneth Garrett");
        book8.setAttribute("Title",             "Tutankhamun and the Golden Age of the Pharaohs");
        book8.setAttribute("Publisher",         "National Geographic Society");
        book8.setAttribute("Pages",             "256");
        book8.setAttribute("Rank",              "3");

        // The third argument names the attribute whose value becomes the item's name under the
        // path, which is how later lookups reach items as "Fiction.Fantasy." plus the title.
        root.put("Fiction", book7, "Title");
        root.put("Fiction.Fantasy", book3, "Title");
        root.put("Fiction.Fantasy", book4, "Title");
        root.put("Fiction.Fantasy", book6, "Title");
        root.put("Fiction.Fantasy", book5, "Title");
        root.put("Fiction.Fantasy", book2, "Title");
        // This item is placed under a full path that already ends in its title instead of taking
        // its name from an attribute.
        root.put("Fiction.Fantasy.Harry Potter and the Half-Blood Prince", book1);

        root.put("Fiction.Children", book3, "Title");
        root.put("Fiction.Children", book4, "Title");
        root.put("Fiction.Children", book6, "Title");
        root.put("Fiction.Children", book5, "Title");
        root.put("Fiction.Children", book2, "Title");
        root.put("Fiction.Children", book1, "Title");

        root.put("Non-fiction", book8, "Title");

        System.out.println("/ List Books with a Rank of 1               /");
        bag.getContents().dumpItemList(bag.getByIndex("Rank", "1"));
        System.out.println("/ List of Children's Books                  /");
        bag.getContents().get("Fiction.Children").dump();
        System.out.println();
        System.out.println("/ List of Genre: Fiction                    /");
        bag.getContents().get("Fiction").dump();
        System.out.println();
        System.out.println("/ List of Non-fiction                       /");
        bag.getContents().get("Non-fiction").dump();
        System.out.println();
        System.out.println("/ List Locations for Prisoner of Azkaban    /");
        bag.getContents().get("Fiction.Fantasy.Harry Potter and the Prisoner of Azkaban").dumpParents();
        System.out.println();
        System.out.println("/ List Locations for Sorcerer's Stone       /");
        bag.getContents().get("Fiction.Fantasy.Harry Potter and the Sorcerer's Stone").dumpParents();
        System.out.println();

        // Removes the item from one path only; its other location remains and is listed again
        // below.
        bag.getContents().del("Fiction.Children.Harry Potter and the Prisoner of Azkaban");
        bag.getContents().get("Fiction.Children").sortItemsByAttribute("Pages");

        System.out.println("/ Re-list of Children's Books               /");
        bag.getContents().get("Fiction.Children").dump();
        System.out.println();
        System.out.println("/ Re-list of Genre: Fiction                 /");
        bag.getContents().get("Fiction").dump();
        System.out.println();
        System.out.println("/ Re-list of Non-fiction                    /");
        bag.getContents().get("Non-fiction").dump();
        System.out.println();
        System.out.println("/ Re-list Locations for Prisoner of Azkaban /");
        bag.getContents().get("Fiction.Fantasy.Harry Potter and the Prisoner of Azkaban").dumpParents();
        System.out.println();
        System.out.println("/ Re-list Locations for Sorcerer's Stone    /");
        bag.getContents().get("Fiction.Fantasy.Harry Potter and the Sorcerer's Stone").dumpParents();
        System.out.println();

        // Removes it from its remaining path before the Rank 1 query is repeated.
        bag.getContents().del("Fiction.Fantasy.Harry Potter and the Prisoner of Azkaban");

        System.out.println("/ List Books with a Rank of 1               /");
        bag.getContents().dumpItemList(bag.getByIndex("Rank", "1"));
    }
}
