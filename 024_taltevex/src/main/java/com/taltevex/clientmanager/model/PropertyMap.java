/*
 * Holds a string-keyed map of arbitrary values that can be written to and read from an ObjectData
 * record. Most accessors lock on the instance. loadData merges stored fields into the current
 * entries rather than replacing them, and saveData writes each entry back under its key's string
 * form.
 */
package com.taltevex.clientmanager.model;

import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PropertyMap implements Savable {

    private HashMap _map = new HashMap();

    public synchronized Map toMap() {
	// HashMap.clone is shallow: callers get a separate map they can change freely, but the value
	// objects themselves are shared.
	return (Map)_map.clone();
    }

    public synchronized void put(String key, Object value) {
	_map.put(key, value);
    }

    public synchronized Object get(String key) {
	return _map.get(key);
    }

    /**
     * Returns def both when the key is absent or mapped to null and when the stored value is not
     * an instance of cls, e.g. a String stored where Integer.class is asked for.
     */
    public synchronized Object safeGet(String key, Class cls, Object def) {
	Object v = _map.get(key);
	if (v == null) return def;
	if (cls.isInstance(v)) return v;
	return def;
    }

    public synchronized Object remove(String key) {
	return _map.remove(key);
    }

    public Set keySet() {
	return _map.keySet();
    }
    
    public Collection values() {
	return _map.values();
    }
    
    public Set entrySet() {
	return _map.entrySet();
    }
    
    public synchronized boolean containsKey(String key) {
	return _map.containsKey(key);
    }
    
    public synchronized boolean containsValue(Object val) {
	return _map.containsValue(val);
    }

    public synchronized void loadData(ObjectData od) {
	_map.putAll(od.getFields());
    }

    public synchronized void saveData(ObjectData od) {
	for (Iterator i = _map.entrySet().iterator(); i.hasNext();) {
	    Map.Entry e = (Map.Entry)i.next();
	    od.put(e.getKey().toString(), e.getValue());
	}
    }

}
