/*
 * Contract for a translation key record: its text, a generated key, its notes and usages, and
 * persistence through save and delete.
 */
package com.callazo.salamander.foundation.datastore.definitions.i18n;

import java.util.List;

public interface KeyDef {
    public long getID();
    public void setKeyText(String keyText);
    public String getKeyText();
    public void setGeneratedKey(String generatedKey);
    public String getGeneratedKey();
    public List<NoteDef> getNotes();
    public List<KeyUsageDef> getKeyUsages();
    public boolean delete();
    public void save();
    public String generateUniqueKey(String keyText);

}
