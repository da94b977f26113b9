package com.taltevex.clientmanager.store;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** We use the format served up by XMLObjectSaver to retrieve objects from XML files.  Heavy-handed. */

public class XMLInputStream
{
  private XMLObjectLoader _xmlloader;
  
  public XMLInputStream(InputStream is) throws IOException
  {
    // The system class loader may not see application classes loaded elsewhere; use the
    // two-argument form then.
    this(is, ClassLoader.getSystemClassLoader());
  }
  
  /** Create an object loader from XML on the InputStream is */
  public XMLInputStream(InputStream is, ClassLoader loader) throws IOException {
    Transformer t;
    try {
      TransformerFactory tf = TransformerFactory.newInstance();
      // Refuse external DTDs, entities and stylesheets while parsing
      tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
      // An identity transform turns the parsed input into a DOM tree.
      t = tf.newTransformer(); }
    catch(TransformerConfigurationException e) { throw new RuntimeException(e); }
    try { 
      DOMResult r = new DOMResult();
      // The whole input is parsed at once here, so syntax errors are reported by the constructor,
      // not by readObject().
      t.transform(new StreamSource(is), r);
      Node n = r.getNode();
      if(n instanceof Document) {
        // The loader needs the root element; when the document's first child is a comment or
        // processing instruction, the cast below fails.
        n = n.getFirstChild();
      }
      _xmlloader = new XMLObjectLoader((Element)n, loader); 
    }
    catch(TransformerException e) { IOException ex = new IOException(e.getMessage());
                                    ex.initCause(e);
                                    throw ex; }
  }
  
  /** Retrieve another object from the input stream */
  public Object readObject() throws EOFException, IOException, 
    ClassNotFoundException, InstantiationException, IllegalAccessException {
    return _xmlloader.readObject(); }
}
