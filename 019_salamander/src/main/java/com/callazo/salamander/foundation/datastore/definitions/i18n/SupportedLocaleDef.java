/*
 * Contract for a supported locale held as a string with a Locale view and a default flag,
 * persisted through save and delete.
 */
package com.callazo.salamander.foundation.datastore.definitions.i18n;

import java.util.Locale;

public interface SupportedLocaleDef {
    public long getID();
    public String getLocaleString();
    public void setLocaleString(String localeString);
    public Locale getLocale();
    public boolean getIsDefault();
    public void setIsDefault(boolean isDefault);
    public boolean delete();
    public void save();
}
