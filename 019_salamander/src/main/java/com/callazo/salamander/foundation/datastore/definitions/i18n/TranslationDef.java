/*
 * Contract for one translation variant of a key, exposing the current locale, the equipment linked
 * to it and a call to increment those equipment versions, with update, save and delete.
 */
package com.callazo.salamander.foundation.datastore.definitions.i18n;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;

import java.util.Set;

public interface TranslationDef {
    public long getID();
    public void setVariant(String variant);
    public String getVariant();
    public void setKeyDef(KeyDef keyDef);
    public void setKeyID(long id);
    public long getKeyID();
    public KeyDef getKeyDef();
    public void incrementEquipmentVersions();
    public Set<EquipmentDef> getLinkedEquipment();
    public String getTableName();
    public SupportedLocaleDef getCurrentLocale();
    public boolean delete();
    public void save();
    public void update(String variant);
}
