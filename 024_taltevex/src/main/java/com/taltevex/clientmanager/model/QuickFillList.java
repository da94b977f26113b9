/*
 * Keeps an ordered list of name/value items for a Swing list and persists it through ObjectData.
 * Every mutator changes the backing Vector first, then notifies each registered listener with an
 * event whose type picks the callback. A list-wide display flag is copied into each item as it is
 * added, inserted, replaced or loaded, so each item's toString shows either the name alone or the
 * value followed by the name. Items are saved as an array together with the flag, and loading
 * appends them to whatever the list already holds.
 */
package com.taltevex.clientmanager.model;

import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list of name/value items that can be used to quickly fill in data.
 * It implements the ListModel interface so it can be displayed in a GUI,
 * as well as the Savable interface, and QuickFillList.Item, a simple list
 * item containing name/value information.
 */
public class QuickFillList implements ListModel, Savable {

    /**
     * Set only at construction or by loadData, and pushed into each item as it enters the list.
     */
    private boolean _showValueToo;
    
    public QuickFillList() {
	_showValueToo = false;
    }

    public QuickFillList(boolean showValueToo) {
	this();
	_showValueToo = showValueToo;
    }

    public boolean showValueToo() {
	return _showValueToo;
    }

    // <editor-fold defaultstate="collapsed" desc=" LIST IMPLEMENTATION ">
    private Vector _listItems = new Vector();
    /**
     * A set, so adding the same listener twice registers it once, and firing order follows the
     * HashSet rather than registration order.
     */
    private Set _listeners = new HashSet();
    
    public Object getElementAt(int index) {
	return _listItems.get(index);
    }
    public int getSize() {
	return _listItems.size();
    }
    public Iterator iterator() {
	return _listItems.iterator();
    }
    
    public Item findItemWithValue(String value) {
	for (Iterator i = iterator(); i.hasNext();) {
	    Item item = (Item)i.next();
	    // Checks items in list order and returns the first match; this needs a non-null value on
	    // every item reached before a match.
	    if (item.getValue().equals(value)) return item;
	}
	return null;
    }
    
    public void add(String name, String value) {
	addElement(new Item(name, value));
    }
    
    public void addElement(Object obj) {
	// Only Item instances are accepted, since display and persistence rely on Item's fields.
	if (!(obj instanceof Item)) throw new ClassCastException();
	((Item)obj)._showValueToo = _showValueToo;
	_listItems.add(obj);
	// The new item sits at size()-1, e.g. adding a third item reports the interval 2..2.
	_fireEvent(new ListDataEvent(this,
				     ListDataEvent.INTERVAL_ADDED, 
				     _listItems.size()-1, 
				     _listItems.size()-1));
    }
    
    public void insertElementAt(Object obj, int index) {
	if (!(obj instanceof Item)) throw new ClassCastException();
	((Item)obj)._showValueToo = _showValueToo;
	// Vector.add(index, ...) shifts later items up by one and throws for an index outside 0..size.
	_listItems.add(index, obj);
	_fireEvent(new ListDataEvent(this,
				     ListDataEvent.INTERVAL_ADDED, 
				     index, 
				     index));
    }

    public void replaceElementAt(int index, Object obj) {
	if (!(obj instanceof Item)) throw new ClassCastException();
	((Item)obj)._showValueToo = _showValueToo;
	_listItems.set(index, obj);
	_fireEvent(new ListDataEvent(this,
				     ListDataEvent.CONTENTS_CHANGED, 
				     index, 
				     index));
    }
    
    public void removeElement(Object obj) {
	// indexOf uses Item.equals, so the first item with the same name and value is removed even if
	// it is a different object; nothing fires when none matches.
	int k = _listItems.indexOf(obj);
	if (k != -1) {
	    _listItems.remove(k);
	    _fireEvent(new ListDataEvent(this,
					 ListDataEvent.INTERVAL_REMOVED, 
					 k, 
					 k));
	}
    }

    public void removeElementAt(int index) {
	_listItems.remove(index);
	_fireEvent(new ListDataEvent(this,
				     ListDataEvent.INTERVAL_REMOVED, 
				     index, 
				     index));
    }

    public void clear() {
	if (_listItems.size() > 0) {
	    // The removal event is fired after the items are actually cleared, so a listener that
	    // reads the model during the callback sees the new contents.
	    int last = _listItems.size()-1;
	    _listItems.clear();
	    _fireEvent(new ListDataEvent(this, 
	        ListDataEvent.INTERVAL_REMOVED, 
		0, 
		last));
	}
    }

    public void sort() {
	// Orders by display text, so with the flag set items sort by value first, otherwise by name
	// alone.
	Collections.sort(_listItems, new Comparator() {
	    public int compare(Object o1, Object o2) {
		Item i1 = (Item)o1;
		Item i2 = (Item)o2;
		return (i1.toString().compareTo(i2.toString()));
	    }
	});
	// Sorting is reported as removing and then re-adding the whole range, not as a change event;
	// on an empty list both events carry the range 0..-1.
	_fireEvent(new ListDataEvent(this, 
	        ListDataEvent.INTERVAL_REMOVED, 
		0, 
		_listItems.size()-1));
	_fireEvent(new ListDataEvent(this, 
	        ListDataEvent.INTERVAL_ADDED,
		0, 
		_listItems.size()-1));
    }
    
    public void addListDataListener(ListDataListener l) {
	_listeners.add(l);
    }

    public void removeListDataListener(ListDataListener l) {
	_listeners.remove(l);
    }

    private void _fireEvent(ListDataEvent ev) {
	for (Iterator li = _listeners.iterator(); li.hasNext();) {
	    ListDataListener l = (ListDataListener)li.next();
	    // Event types other than these three reach no listener method.
	    switch (ev.getType()) {
	      case ListDataEvent.CONTENTS_CHANGED: 
		l.contentsChanged(ev); break;
	      case ListDataEvent.INTERVAL_ADDED: 
		l.intervalAdded(ev); break;
	      case ListDataEvent.INTERVAL_REMOVED:
		l.intervalRemoved(ev); break;
	    }
	}
    }
    //</editor-fold>

    public static class Item implements Savable, Comparable, Cloneable {

	private String _name;
	private String _value;
	/**
	 * Package-private so the enclosing list can set it directly on add, insert, replace and load.
	 */
	boolean _showValueToo;

	/**
	 * Leaves name and value null until loadData sets them.
	 */
	private Item() {
	}

	public Item(String name, String value) {
	    _name = name;
	    _value = value;
	    _showValueToo = false;
	}

	public void setName(String name) {
	    _name = name;
	}

	public void setValue(String value) {
	    _value = value;
	}

	public String getName() {
	    return _name;
	}

	public String getValue() {
	    return _value;
	}

	public void showValueToo(boolean showToo) {
	    _showValueToo = showToo;
	}

	public Object clone() {
	    try {
		// Object.clone gives a shallow copy; name and value strings are shared between the copies.
		return super.clone();
	    } catch (CloneNotSupportedException e) {
		throw new RuntimeException(e.getMessage(), e);
	    }
	}
	
	public boolean equals(Object o) {
	    if (o instanceof Item) {
		Item i = (Item) o;
		// Equality needs both name and value to match; the display flag is ignored.
		return _value.equals(i._value) && _name.equals(i._name);
	    }
	    return false;
	}
	
	public int compareTo(Object o) {
	    return toString().compareTo(o.toString());
	}

	public String toString() {
	    if (_showValueToo) {
		// With the flag on, name "red" and value "R1" render as "R1 - red".
		return new StringBuffer()
		    .append(getValue())
		    .append(" - ")
		    .append(getName())
		    .toString();
	    } else {
		return getName();
	    }
	}

	public void saveData(ObjectData f)
	{
	    f.put("name", _name);
	    f.put("value", _value);
	}

	public void loadData(ObjectData f)
	{
	    // Missing fields load as empty strings rather than null, so equals and findItemWithValue
	    // can compare loaded items.
	    _name = f.getString("name", "");
	    _value = f.getString("value", "");
	}

    }

    public void saveData(ObjectData f)
    {
	f.put("listItems", _listItems.toArray());
	f.put("showValueToo", _showValueToo);
    }

    public void loadData(ObjectData f) {
	// Asks for an Object[] stored under the list key, with an empty array as the default.
	Object[] items = (Object[])f.getNonNull("listItems", 
	        (new Object[]{}).getClass(), new Object[]{});
	_showValueToo = f.get("showValueToo", false);
	for (int i = 0; i < items.length; i++) {
	    // Entries that are not Items are skipped; loaded items fire no listener events and are
	    // appended after any items already held.
	    if (items[i] instanceof Item) {
		((Item)items[i])._showValueToo = _showValueToo;
		_listItems.add(items[i]);
	    }
	}
    }
}
