package com.taltevex.clientmanager.store;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Converts a Java object hierarchy into an XML Document.  Objects are written through the
  * Savable interface rather than Serializable, so any implementing class can still be
  * Serializable if it needs to be.
  *
  * Be sure to call getRoot() to acquire the whole tree to append somewhere.  You may call writeObject()
  * as many times as you wish to append objects as you see fit.
  */
  
public class XMLObjectSaver
{
  /**
   * Ids count up from 0 for each saver and are written as decimal strings.
   */
  private int _id_counter;
  /**
   * Keyed by equals/hashCode, so two distinct but equal Savables are written once and the second
   * becomes a ref to the first.
   */
  private Map _objects_to_ids;
  
  private Document _xmldoc;
  private Element _xmlroot;
  
  public XMLObjectSaver() {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    _id_counter = 0;
    _objects_to_ids = new HashMap();
    try { _xmldoc = dbf.newDocumentBuilder().newDocument(); }
    catch(ParserConfigurationException e) { throw new RuntimeException(e); }
    _xmlroot = _xmldoc.createElement("XMLStream");
  }
  
  /** Retrieve the root Element of the document */
  public org.w3c.dom.Element getRoot() { return _xmlroot; }
  
  /** Write an object: null, a Savable, a boxed primitive, a String or an array of these. */
  public void writeObject(Object o) {
    _xmlroot.appendChild(_objectToDOM(o));
  }
  
  private Element _objectToDOM(Object o) {
    if(o == null) { return _xmldoc.createElement("null"); }
    Element e;
    if(o instanceof Savable) { e = _savableToDOM((Savable)o); }
    else if(o instanceof Boolean) { e = _xmldoc.createElement("boolean");
                                            // Written as "true" or "false", which Boolean.valueOf
                                            // reads back.
                                            e.appendChild(_xmldoc.createTextNode(((Boolean)o).booleanValue()?
                                                                                  "true":"false")); }
    else if(o instanceof Byte) { e = _xmldoc.createElement("byte"); 
                                                       e.appendChild(_xmldoc.createTextNode(""+((Byte)o).byteValue())); }
    else if(o instanceof Character) { e = _xmldoc.createElement("char");
                                                      e.appendChild(_xmldoc.createTextNode(""+((Character)o).charValue())); }
    else if(o instanceof Double) { e = _xmldoc.createElement("double");
                                                      e.appendChild(_xmldoc.createTextNode(""+((Double)o).doubleValue())); }
    else if(o instanceof Float) { e = _xmldoc.createElement("float");
                                                      e.appendChild(_xmldoc.createTextNode(""+((Float)o).floatValue())); }
    else if(o instanceof Integer) { e = _xmldoc.createElement("int");
                                                      e.appendChild(_xmldoc.createTextNode(""+((Integer)o).intValue())); }
    else if(o instanceof Long) { e = _xmldoc.createElement("long");
                                                      e.appendChild(_xmldoc.createTextNode(""+((Long)o).longValue())); }
    else if(o instanceof Short) { e = _xmldoc.createElement("short");
                                                      e.appendChild(_xmldoc.createTextNode(""+((Short)o).shortValue())); }
    else if(o instanceof String) {e = _xmldoc.createElement("string");
                                         // The empty string gives an element with no text, which
                                         // the loader reads back as "".
                                         e.appendChild(_xmldoc.createTextNode((String)o)); }
    else if(o.getClass().isArray()) { e = _arrayToDOM(o); }
    else { throw new ClassCastException("Object is not a Savable or other recognized type"); }
    return e;
  }
  
  private Element _arrayToDOM(Object array) {
    Element e = _xmldoc.createElement("array");
    int i = 0;
    int length = Array.getLength(array);
    // The component type name is what the loader resolves: "int" style names for primitives, full
    // class names otherwise.
    e.setAttribute("class", array.getClass().getComponentType().getName());
    for(i = 0; i < length; ++i)
      e.appendChild(_objectToDOM(Array.get(array, i)));
    return e;
  }
  
  /** Convert a savable object to an "object" element, or to a "ref" element if it was already written */
  private Element _savableToDOM(Savable o) {
    ObjectData data = new ObjectData(o.getClass());
    // An object seen before becomes a ref, which keeps shared objects shared and stops cycles from
    // recursing forever.
    if(_objects_to_ids.containsKey(o)) {
      String id = (String)_objects_to_ids.get(o);
      Element ref = _xmldoc.createElement("ref");
      ref.setAttribute("refid", id);
      return ref;
    }
    Element obj = _xmldoc.createElement("object");
                  obj.setAttribute("class", o.getClass().getName());
                  obj.setAttribute("id", ""+_id_counter);
                  // Recorded before saveData and its fields are written, so a reference back to
                  // this object becomes a ref rather than an endless recursion.
                  _objects_to_ids.put(o, ""+_id_counter);
                  _id_counter++;
    o.saveData(data);
    for(Iterator fieldIterator = data.getFields().entrySet().iterator(); fieldIterator.hasNext(); ) {
      Map.Entry entry = (Map.Entry) fieldIterator.next();
      // Field names become element names, so each must be a valid XML name or createElement
      // throws.
      Element field = _xmldoc.createElement((String)entry.getKey());
      // Each field element wraps exactly one value element, which is what the loader expects.
      field.appendChild(_objectToDOM(entry.getValue()));
      obj.appendChild(field);
    }
    return obj;
  }
}
