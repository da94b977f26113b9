package com.taltevex.clientmanager.store;

/** One key/value entry of a map stored by ObjectData.putMap(); yin is the key, yang the value. */

public class Pair implements Savable {
  public Object yin;
  public Object yang;

  /** For XMLObjectLoader, which fills the fields through loadData(). */
  private Pair() { }

  public Pair(Object yin, Object yang) { this.yin = yin;
                                         this.yang = yang; }

  public void saveData(ObjectData d) { d.put("yin", yin);
                                       d.put("yang", yang); }

  public void loadData(ObjectData d) { yin = d.get("yin", Object.class, null);
                                       yang = d.get("yang", Object.class, null); }
}
