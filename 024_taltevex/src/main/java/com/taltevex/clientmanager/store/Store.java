package com.taltevex.clientmanager.store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Store
{
  /** Save obj as XML to file dest */
  public static void save(File dest, Object obj) throws IOException {
    // The whole document is built in memory first, so a failure while serialising leaves dest
    // untouched.
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    XMLOutputStream xmlOut = new XMLOutputStream(buf);
    xmlOut.writeObject(obj);
    xmlOut.close();
    buf.close();
    // FileOutputStream would create the file anyway; this line only makes the creation explicit.
    if(!dest.exists()) { dest.createNewFile(); }
    FileOutputStream ostream = new FileOutputStream(dest);
    try {
      ostream.write(buf.toByteArray());
    } finally {
      ostream.close();
    }
  }

  /** Load an object from the XML file src, resolving classes with loader */
  public static Object load(File src, ClassLoader loader) 
    throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
    // The file stream is closed even if readObject() throws.
    FileInputStream ifstream = new FileInputStream(src);
    Object obj;
    try {
      XMLInputStream objstream = new XMLInputStream(ifstream, loader);
      // Only the first object in the file is returned.
      obj = objstream.readObject();
    } finally {
      ifstream.close();
    }
    return obj;
  }
}
