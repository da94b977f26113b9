/*
 * Holds one supported locale as its string form plus a default flag, and persists it through
 * SupportedLocaleMapper with the SALCrossDatabase given at construction. getLocale builds a Locale
 * from the stored string on every call, so that string is the only stored form of the locale. save
 * wraps a DatabaseException in a RuntimeException, while delete reports failure through its
 * boolean result.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.LanguageManager;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SupportedLocaleMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Locale;
import java.util.Objects;

/**
 * An instance of {@code SupportedLocaleDef}.
 */
public class SupportedLocaleDefInstance implements SupportedLocaleDef {

    /**
     * Instance of the driver used to interact with the database.
     */
    private SALCrossDatabase database;

    /**
     * This entry's ID in the database.
     */
    private long id;

    /**
     * String representation of the locale.
     */
    private String localeString;

    /**
     * Whether this locale is the default locale.
     */
    private boolean isDefaultLocale;

    public SupportedLocaleDefInstance(SALCrossDatabase oDatabase) {
        this.database = oDatabase;
    }

    @Override
    public long getID() {
        return this.id;
    }

    public void setID(long newID) {
        this.id = newID;
    }

    @Override
    public String getLocaleString() {
        return this.localeString;
    }

    @Override
    public void setLocaleString(String newLocaleName) {
        this.localeString = newLocaleName;
    }

    @Override
    public Locale getLocale() {
        // A new Locale is created by LanguageManager.createLocaleFromString on each call, so
        // changing localeString changes what later calls return.
        return LanguageManager.createLocaleFromString(this.localeString);
    }

    @Override
    public boolean getIsDefault() {
        return this.isDefaultLocale;
    }

    @Override
    public void setIsDefault(boolean newIsDefault) {
        this.isDefaultLocale = newIsDefault;
    }

    @Override
    public void save()
    {
        try {
            SupportedLocaleMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete() {
        boolean result = false;
        try {
            SupportedLocaleMapper.delete(this.database, this.id);
            result = true;
        } catch (DatabaseException e) {
            // On a DatabaseException the trace is printed and false is returned; true means the
            // mapper's delete returned normally for the current id.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String toString() {
        return this.localeString + " is default: " + this.isDefaultLocale;
    }

    @Override
    public boolean equals( Object check )
    {
        if ( !(check instanceof SupportedLocaleDef) )
            return false;

        SupportedLocaleDef equalsObject = (SupportedLocaleDef)check;

        // The database id is not compared, so two rows holding the same locale string and default
        // flag are equal; hashCode below hashes the same two values, keeping equal objects at
        // equal hashes.
        return (equalsObject.getIsDefault() == isDefaultLocale) &&
                SALDefinitionUtility.areEqual( equalsObject.getLocaleString(), localeString );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( localeString, isDefaultLocale );
    }
}
