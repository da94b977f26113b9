package com.taltevex.clientmanager.store;

/** Any class that is to be serialized with XMLStream must
  * implement this interface, a'la java.io.Serializable.  However,
  * the method of implementation is very different. */

public interface Savable {
  /** Save all necessary data into the data supplied in d */
  public void saveData(ObjectData d);

  /** Reload all necessary data from the data supplied in d */
  public void loadData(ObjectData d);
}
