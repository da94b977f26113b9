/*
 * Rebuilds objects from an XMLStream element tree, one top-level child element per readObject()
 * call. The constructor checks that the root tag is XMLStream and points a cursor at its first
 * child element. readObject() converts that element through _domToObject(), which dispatches on
 * the tag name to the primitive parsers, _domToSavable() or _domToArray(), then moves the cursor
 * to the next sibling element. Each Savable is recorded by its id in _ids_to_objects, which lasts
 * across readObject() calls, so a later "ref" element resolves to the same instance.
 */
package com.taltevex.clientmanager.store;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.Node;

/** We use the format served up by XMLObjectSaver to retrieve objects from Elements.  Heavy-handed. */

public class XMLObjectLoader
{
  /** Map that tells us what objects we've already seen */
  private Map _ids_to_objects = new HashMap();

  /**
   * Root element whose element children are the top-level objects.
   */
  private Element _xmlstream;
  /**
   * Next top-level element to read; null means the stream is exhausted.
   */
  private Element _cur_object;
  private ClassLoader _loader;
  
  /** Create an object loader from the given XML Element. */
  public XMLObjectLoader(Element xmlstream) throws IOException {
    this(xmlstream, ClassLoader.getSystemClassLoader());
  }

  public XMLObjectLoader(Element xmlstream, ClassLoader loader) throws IOException {
    _xmlstream = xmlstream;
    // If the root has no element child this is null, so the first readObject() throws
    // EOFException.
    _cur_object = _nextElement(_xmlstream.getFirstChild());
    _loader = loader;
    if(!_xmlstream.getTagName().equals("XMLStream")) {
      throw new IOException("This is not an XMLStream");
    }
  }

  /** Read another object from the loader. */
  public Object readObject()
    throws EOFException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
    if(_cur_object == null) { throw new EOFException(); }
    Object ret = _domToObject(_cur_object);
    _cur_object = _nextElement(_cur_object.getNextSibling());
    return ret;
  }
    
    
  /** Iterate through DOM nodes and find the first Element */
  private static Element _nextElement(Node node) {
    // Skips text, whitespace and comment nodes between elements; returns null when the siblings
    // run out.
    while(!(node instanceof Element) && node != null) { node = node.getNextSibling(); }
    return (Element) node;
  }

  /** Create an object of any type, either via simple values or complex savables */
  private Object _domToObject(Element xml)
    throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
    try {
      // An unknown tag falls out of this chain to the IOException below, and a malformed number's
      // NumberFormatException is rethrown as an IOException with its cause kept.
      if(xml.getTagName().equals("null")) { return null; }
      else if(xml.getTagName().equals("boolean")) {
        return Boolean.valueOf(_getString(xml.getFirstChild())); }
      else if(xml.getTagName().equals("byte")) { return new Byte(_numFilter(_getString(xml.getFirstChild()))); }
      else if(xml.getTagName().equals("char")) { return new Character(_getString(xml.getFirstChild()).charAt(0)); }
      else if(xml.getTagName().equals("double")) { return new Double(_numFilter(_getString(xml.getFirstChild()))); }
      else if(xml.getTagName().equals("float")) { return new Float(_numFilter(_getString(xml.getFirstChild()))); }
      else if(xml.getTagName().equals("int")) { return new Integer(_numFilter(_getString(xml.getFirstChild()))); }
      else if(xml.getTagName().equals("long")) { return new Long(_numFilter(_getString(xml.getFirstChild()))); }
      else if(xml.getTagName().equals("short")) { return new Short(_numFilter(_getString(xml.getFirstChild()))); }
      else if(xml.getTagName().equals("string")) { 
        if(xml.getFirstChild() != null)
          return _getString(xml.getFirstChild());
        else return "";
      }
      else if(xml.getTagName().equals("object")) { return _domToSavable(xml); }
      else if(xml.getTagName().equals("ref")) { return _ids_to_objects.get(xml.getAttribute("refid")); }
      else if(xml.getTagName().equals("array")) { return _domToArray(xml); }
    }
    catch(java.lang.NumberFormatException e) { IOException ex = new IOException(e.getMessage()); ex.initCause(e); throw ex; }
    throw new IOException("Invalid object element: "+xml.getTagName());
  }
  
  /** Convert an XML Element to a savable object */
  private Savable _domToSavable(Element xml)
    throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
    String className = xml.getAttribute("class");
    String objID = xml.getAttribute("id");
    Constructor constr;
    if(className == null) { throw new IOException("No class name specified for object with id "+objID); }
    try {
                       // The class is resolved through the supplied loader and must implement
                       // Savable; otherwise a ClassCastException is thrown before any instance is
                       // built.
                       Class cls = _loader.loadClass(className);
                       if(!Savable.class.isAssignableFrom(cls)) {
                         throw new ClassCastException("Class " + className + " is not a Savable");
                       }
                       // Needs a no-argument constructor, which may be private because of
                       // setAccessible(); without one, the NoSuchMethodException is rethrown below
                       // as an InstantiationException.
                       constr = cls.getDeclaredConstructor();
                       constr.setAccessible(true);
    ObjectData od = new ObjectData(cls);
                   Savable obj = (Savable) constr.newInstance();
    
    // Registered before its fields are read, so a "ref" to this id inside its own fields gets this
    // same instance, even though its loadData() has not run yet.
    _ids_to_objects.put(objID, obj);
    
    // Each child element's tag is the field name, and its first element child holds the value.
    for(Element field = _nextElement(xml.getFirstChild()); field != null; field = _nextElement(field.getNextSibling())) {
      // Each field element wraps the element holding its value
      od.put(field.getTagName(), _domToObject(_nextElement(field.getFirstChild())));
      }

                  // loadData() runs only after every field has been put, so the object sees the
                  // complete ObjectData.
                  obj.loadData(od);
    return obj;
    }
    catch(java.lang.NoSuchMethodException nsme) { InstantiationException ex = new InstantiationException(nsme.getMessage()); 
                                                  ex.initCause(nsme);
                                                  throw ex; }
    catch(InvocationTargetException ite) { InstantiationException ex = new InstantiationException(ite.getMessage());
                                                             ex.initCause(ite);
                                                             throw ex; }
                   
  }
  
  /**
   * Walks the children twice: the first pass counts them so the array can be sized, the second
   * converts and stores them.
   */
  private Object _domToArray(Element xml) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
    String elementClassName = xml.getAttribute("class");
    Class elementClass;
    int numElements = 0;
    Element elem_xml;
    int i = 0;
    for(elem_xml = _nextElement(xml.getFirstChild());
        elem_xml != null;
        elem_xml = _nextElement(elem_xml.getNextSibling())) {
      numElements++;
    }
    // Primitive names map to their TYPE classes so a primitive array is created; any other name is
    // loaded through the loader.
    if(elementClassName.equals("boolean")) { elementClass = Boolean.TYPE; }
    else if(elementClassName.equals("short")) { elementClass = Short.TYPE; }
    else if(elementClassName.equals("int")) { elementClass = Integer.TYPE; }
    else if(elementClassName.equals("long")) { elementClass = Long.TYPE; }
    else if(elementClassName.equals("float")) { elementClass = Float.TYPE; }
    else if(elementClassName.equals("double")) { elementClass = Double.TYPE; }
    else if(elementClassName.equals("byte")) { elementClass = Byte.TYPE; }
    else if(elementClassName.equals("char")) { elementClass = Character.TYPE; }
    else { elementClass = _loader.loadClass(elementClassName); }
    // For example, class "int" with three element children gives new int[3], and Array.set()
    // unboxes each Integer into it.
    Object array = Array.newInstance(elementClass, numElements);
    for(elem_xml = _nextElement(xml.getFirstChild());
        elem_xml != null;
        elem_xml = _nextElement(elem_xml.getNextSibling())) {
      Array.set(array, i++, _domToObject(elem_xml));
    }
    return array;
  }

  /** Coalesce the sub-nodes of this CharacterData element into a String */
  private String _getString(Node node) {
    // Joins consecutive character-data and entity nodes and stops at the first node of any other
    // kind; a null start node gives "".
    String data = "";
    while(node != null && (node instanceof CharacterData || node instanceof Entity)) {
      if(node instanceof CharacterData) { data += ((CharacterData)node).getData(); }
      if(node instanceof Entity) {        Entity e = (Entity) node;
        // A numeric reference drops the leading '#' (and 'x' for hex) and the last character; for
        // example "#x41;" yields "41", parsed in base 16 as 65, which is 'A'.
        if(e.getNotationName().charAt(0) == '#') {
          if(e.getNotationName().charAt(1) == 'x') { data += (char)Integer.parseInt((e.getNotationName().substring(2,
                                                                                               e.getNotationName().length()-1)), 16); }
          else { data += (char)Integer.parseInt((e.getNotationName().substring(1, e.getNotationName().length()-1))); }
        }
        else if(e.getNotationName().equals("quot")) { data += "\""; }
        else if(e.getNotationName().equals("amp")) { data += "&"; }
        else if(e.getNotationName().equals("apos")) { data += "'"; }
        else if(e.getNotationName().equals("lt")) { data += "<"; }
        else if(e.getNotationName().equals("gt")) { data += ">"; }
      }
      node = node.getNextSibling();
    }
    return data;
  }

  /**
   * Optional minus sign, digits, optional fraction and optional signed-minus exponent; no letters,
   * so NaN and the infinities cannot match.
   */
  private static Pattern _NUM_PATTERN = 
    Pattern.compile("-?[0-9]+(\\.[0-9]+)?([eE]-?[0-9]+)?");
  
  /** Sanitize numbers: keep only the first number found in s, or "" if there is none.
   * NaN and the infinities are passed through unchanged. */
  private String _numFilter(String s) {
    // These words are returned as they are so that Double and Float can parse them.
    if(s.equals("NaN") || s.equals("Infinity") || s.equals("-Infinity")) { return s; }
    
    // find() takes the first match anywhere, so " 12.5e3x" becomes "12.5e3"; with no digits the
    // result is "", which makes the number constructor throw NumberFormatException, reported by
    // _domToObject() as an IOException.
    Matcher m = _NUM_PATTERN.matcher(s);
    if(!m.find()) { return ""; }
    return m.group();
  }
}
