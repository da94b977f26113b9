package com.taltevex.clientmanager.store;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** An object that packages up the data associated with a given object,
 * as a map from field names to storable values.
 */

public class ObjectData
{
  /**
   * Held only so the getters can say which kind of object the field values describe; put() and
   * get() never consult it.
   */
  private Class _class;
  /**
   * Raw map from field name to value; with the second constructor the caller's map is used
   * directly, so changes on either side show in both.
   */
  private Map _fields;
  
  /**
   * Cached Class objects for the typed getters, filled lazily on first use; a racing first call
   * only repeats the same lookup.
   */
  static private Class pairArrayClass = null;
  
  public ObjectData(Class c) { _class = c;
                               _fields = new HashMap(); }
  
  public ObjectData(Class c, Map fields) { _class = c;
                                           _fields = fields; }
  
  /** Returns the class of the object that we're storing. */
  public Class getObjectClass() { return _class; }
  
  /** Returns the map of fields associated with this object. */
  public Map getFields() { return _fields; }
  
  /** Put the object fieldValue (type checked for storability) into field fieldName. */
  public void put(String fieldName, Object fieldValue)
  {
    // Only these types can be written out by XMLObjectSaver, so anything else is refused here
    // rather than failing later during save.
    boolean ok = false;
    if(fieldValue == null) { ok = true; }
    else if(fieldValue instanceof Savable) { ok = true; }
    else if(fieldValue instanceof Boolean) { ok = true; }
    else if(fieldValue instanceof Short) { ok = true; }
    else if(fieldValue instanceof Integer) { ok = true; }
    else if(fieldValue instanceof Long) { ok = true; }
    else if(fieldValue instanceof Float) { ok = true; }
    else if(fieldValue instanceof Double) { ok = true; }
    else if(fieldValue instanceof Byte) { ok = true; }
    else if(fieldValue instanceof Character) { ok = true; }
    else if(fieldValue instanceof String) { ok = true; }
    else if(fieldValue.getClass().isArray()) { ok = true; }
    // Arrays pass the check whatever their element type, so their contents are only checked when
    // they are written out.
    if(!ok) { throw new ClassCastException("Can't put() an object of this type"); }
    _fields.put(fieldName, fieldValue);
  }
  
  /** Retrieve the object stored at fieldName, if it is type-compatible with type; otherwise returns defaultValue */
  public Object get(String fieldName, Class type, Object defaultValue) {
    // An absent key gives defaultValue, but a key stored as null gives null, not the default.
    if(!_fields.containsKey(fieldName)) { return defaultValue; }
    Object value = _fields.get(fieldName);
    if(value == null) { return value; }
    // Matching uses the runtime class, so asking for Number accepts an Integer, Long, Double and
    // so on.
    if(type.isAssignableFrom(value.getClass())) { return value; }
    return defaultValue;
  }
  
  /** Retrieve the object stored at fieldName, if it is type-compatible with type.
    * If field is undefined, null, or type-incompatible, then return defaultValue. */
  public Object getNonNull(String fieldName, Class type, Object defaultValue) {
    // Folds the stored-null case into defaultValue, which get() alone does not.
    Object obj = get(fieldName, type, defaultValue);
    if(obj == null) { return defaultValue; }
    return obj;
  }

  private static Class objectClass = null;
  private static Class booleanClass = null;
  private static Class numberClass = null;
  private static Class characterClass = null;
  
  /** Get the object stored at fieldName as a trimmed String, or the empty string ""
    * if the field is undefined or null. */
  public String getString(String fieldName, String defaultValue) {
    // Any non-null value passes the Object check and is turned into text with toString();
    // defaultValue is never used, so a missing or null field gives "".
    return getNonNull(fieldName, objectClass == null ? 
      (objectClass = classForName("java.lang.Object")) : objectClass, "").toString().trim(); }
  
  /** Get the object stored at fieldName as a boolean, or defaultValue. */
  public boolean get(String fieldName, boolean defaultValue) {
    Object o = get(fieldName, booleanClass == null ? 
      (booleanClass = classForName("java.lang.Boolean")) : booleanClass, 
        Boolean.valueOf(defaultValue));
    // Guards against a caller-supplied default getting through; get() only passes back Boolean
    // values or the boxed default.
    if(o == null || (!(o instanceof Boolean))) { return defaultValue; }
    return (Boolean)o;
  }

  /** Get the object stored at fieldName as a short, or defaultValue. */
  public short get(String fieldName, short defaultValue) {
    // Any Number is accepted and narrowed by shortValue(), so a stored int 70000 comes back as
    // 4464 with no error.
    Object o = get(fieldName, numberClass == null ? 
      (numberClass = classForName("java.lang.Number")) : numberClass, 
        null);
    if(o == null) { return defaultValue; }
    return ((Number)o).shortValue();
  }

  /** Get the object stored at fieldName as an int, or defaultValue. */
  public int get(String fieldName, int defaultValue) {
    Object o = get(fieldName, numberClass == null ? 
      (numberClass = classForName("java.lang.Number")) : numberClass, 
        null);
    if(o == null) { return defaultValue; }
    // Narrowing truncates: a stored Double 3.9 reads back as 3, and a Long above the int range
    // wraps.
    return ((Number)o).intValue();
  }

  /** Get the object stored at fieldName as a long, or defaultValue. */
  public long get(String fieldName, long defaultValue) {
    Object o = get(fieldName, numberClass == null ? 
      (numberClass = classForName("java.lang.Number")) : numberClass, 
        null);
    if(o == null) { return defaultValue; }
    return ((Number)o).longValue();
  }

  /** Get the object stored at fieldName as a float, or defaultValue. */
  public float get(String fieldName, float defaultValue) {
    Object o = get(fieldName, numberClass == null ? 
      (numberClass = classForName("java.lang.Number")) : numberClass, 
        null);
    if(o == null) { return defaultValue; }
    return ((Number)o).floatValue();
  }

  /** Get the object stored at fieldName as a double, or defaultValue. */
  public double get(String fieldName, double defaultValue) {
    Object o = get(fieldName, numberClass == null ? 
      (numberClass = classForName("java.lang.Number")) : numberClass, 
        null);
    if(o == null) { return defaultValue; }
    return ((Number)o).doubleValue();
  }

  /** Get the object stored at fieldName as a byte, or defaultValue. */
  public byte get(String fieldName, byte defaultValue) {
    Object o = get(fieldName, numberClass == null ? 
      (numberClass = classForName("java.lang.Number")) : numberClass, 
        null);
    if(o == null) { return defaultValue; }
    // A stored int 300 reads back as byte 44.
    return ((Number)o).byteValue();
  }

  /** Get the object stored at fieldName as a char, or defaultValue. */
  public char get(String fieldName, char defaultValue) {
    // Only a stored Character is accepted; a number is not converted to a char.
    Object o = get(fieldName, characterClass == null ? 
      (characterClass = classForName("java.lang.Character")) : characterClass, 
        null);
    if(o == null) { return defaultValue; }
    return (Character)o;
  }

  /** Does an object with fieldName exist in our storable fields map? */
  public boolean hasField(String fieldName) { return _fields.containsKey(fieldName); }
  
  /** Put the boolean fieldValue into field fieldName. */
  public void put(String fieldName, boolean fieldValue) { put(fieldName, Boolean.valueOf(fieldValue)); }

  /** Put the short fieldValue into field fieldName. */
  public void put(String fieldName, short fieldValue) { put(fieldName, new Short(fieldValue)); }

  /** Put the int fieldValue into field fieldName. */
  public void put(String fieldName, int fieldValue) { put(fieldName, new Integer(fieldValue)); }

  /** Put the long fieldValue into field fieldName. */
  public void put(String fieldName, long fieldValue) { put(fieldName, new Long(fieldValue)); }

  /** Put the float fieldValue into field fieldName. */
  public void put(String fieldName, float fieldValue) { put(fieldName, new Float(fieldValue)); }

  /** Put the double fieldValue into field fieldName. */
  public void put(String fieldName, double fieldValue) { put(fieldName, new Double(fieldValue)); }

  /** Put the byte fieldValue into field fieldName. */
  public void put(String fieldName, byte fieldValue) { put(fieldName, new Byte(fieldValue)); }

  /** Put the char fieldValue into field fieldName. */
  public void put(String fieldName, char fieldValue) { put(fieldName, new Character(fieldValue)); }

  /** Put a map, keys and values must come from the set of storable (see put()) objects. */
  public void putMap(String fieldName, Map map) {
    // Stored as an array of Pair because a Map itself is not a storable type; the order follows
    // the map's own iteration.
    Pair p[] = new Pair[map.size()];
    int i = 0;
    for(Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry) it.next();
      p[i++] = new Pair(e.getKey(), e.getValue());
    }
    put(fieldName, p);
  }

  /** Get a mapped field fieldName, types keyClass and valueClass.  Any map entries that do not
    * come from those types will be ignored, and only the entries that match will be put in base. */
  public Map getMap(String fieldName, Class keyClass, Class valueClass, Map base) {
    // Looked up by the array class name, so only a field written by putMap(), or holding some
    // Pair[], matches.
    Pair p[] = (Pair[]) get(fieldName, pairArrayClass == null ? 
      (pairArrayClass = classForName("[Lcom.taltevex.clientmanager.store.Pair;")) : pairArrayClass, null);
    if(p == null) { return base; }
    for(int i = 0; i < p.length; ++i) {
      // Pairs with a null key or value, or of the wrong types, are
      // skipped, not reported.
      if(keyClass.isInstance(p[i].yin) &&
         valueClass.isInstance(p[i].yang)) {
        // Entries are added to base, so existing keys in base are overwritten and base itself is
        // returned.
        base.put(p[i].yin, p[i].yang);
      }
    }
    return base;
  }
  
  /**
   * A missing core class should never happen, so it is raised as an Error and the throwing getters
   * need no checked exceptions.
   */
  static Class classForName(String className) {
    try { return Class.forName(className); }
    catch(java.lang.ClassNotFoundException cnfe) { throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(cnfe)); }
  }
}
