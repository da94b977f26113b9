package com.taltevex.clientmanager.store;

import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/** Saves an object hierarchy in XMLStream format.
  * Make a stream, write some objects, close the stream. */

public class XMLOutputStream
{
  private OutputStream _os;
  private XMLObjectSaver _ser;
  
  public XMLOutputStream(OutputStream os) {
    _os = os;
    _ser = new XMLObjectSaver();
  }
  
  /** Write another object out */
  public void writeObject(Object o) { _ser.writeObject(o); }
  
  /** Write the collected objects as indented XML to the underlying stream; the stream itself stays open */
  public void close() {
    Transformer t;
    try { t = TransformerFactory.newInstance().newTransformer(); 
      // Indentation adds whitespace text between elements, which the loader skips by only
      // following element nodes.
      t.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes"); }
    catch(TransformerConfigurationException e) { throw new RuntimeException(e); }
    try { t.transform(new DOMSource(_ser.getRoot()), new StreamResult(_os)); }
    catch(TransformerException e) { throw new RuntimeException(e); }
  }
}
