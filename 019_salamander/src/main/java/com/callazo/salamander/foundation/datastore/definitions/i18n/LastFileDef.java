/*
 * Contract for raw byte data stored against one supported locale, which can be set as an object or
 * by ID, and persisted through save and delete.
 */
package com.callazo.salamander.foundation.datastore.definitions.i18n;

public interface LastFileDef {
    public long getID();
    public boolean delete();
    public void save();
    public void setSupportedLocaleDef(SupportedLocaleDef supportedLocaleDef);
    public void setSupportedLocaleID(long localeID);
    public long getSupportedLocaleID();
    public SupportedLocaleDef getSupportedLocaleDef();
    public byte[] getData();
    public void setData(byte[] data);
}
