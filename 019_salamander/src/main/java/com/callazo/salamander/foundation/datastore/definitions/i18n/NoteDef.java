/*
 * Contract for a text note belonging to a key; the key can be set either as a KeyDef or by its
 * numeric ID.
 */
package com.callazo.salamander.foundation.datastore.definitions.i18n;

public interface NoteDef {
    public long getID();
    public boolean delete();
    public void setText(String text);
    public String getText();
    public void setKeyDef(long keyDef);
    public void setKeyDef(KeyDef keyDef);
    public KeyDef getKeyDef();
    public long getKeyDefID();
    public void save();
}
