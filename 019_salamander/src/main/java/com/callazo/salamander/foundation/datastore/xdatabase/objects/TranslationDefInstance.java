/*
 * Holds one translation (a key ID, the translated variant text and the SupportedLocaleDef fixed at
 * construction) and stores it through I18NTranslationMapper. Only the key's ID is kept, and
 * getKeyDef looks the key up through I18NKeyMapper on each call. getLinkedEquipment walks from
 * that key through its key usages to their equipment, and incrementEquipmentVersions calls
 * incrementVersion on each distinct piece found.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDescendant;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.TranslationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NTranslationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An instance of {@code TranslationDef}.
 */
public class TranslationDefInstance implements TranslationDef
{
    /**
     * Instance of the driver used to interact with the database.
     */
    private SALCrossDatabase database;

    /**
     * This entry's ID in the database.
     */
    private long id;

    /**
     * The key of this translation.
     */
    private long i18nKeyID;

    /**
     * The language string or "labels" for the translation.
     */
    private String variant;

    /**
     * The {@code TranslationDef} key's locale.
     */
    private SupportedLocaleDef locale;

    /**
     * The locale has no setter, so it stays the one passed here for the object's life.
     */
    public TranslationDefInstance(SALCrossDatabase oDatabase, SupportedLocaleDef currentLocale) {
        this.database = oDatabase;
        this.locale = currentLocale;
    }

    @Override
    public long getID()
    {
        return this.id;
    }

    public void setID( long newID )
    {
        this.id = newID;
    }

    @Override
    public String getVariant() {
        return this.variant;
    }

    @Override
    public void setVariant(String newVariant) {
        this.variant = newVariant;
    }

    @Override
    public void setKeyDef(KeyDef i18nKey) {
        // Only the key's ID is copied, so later changes to the KeyDef object are not seen here,
        // and a null key throws NullPointerException.
        this.i18nKeyID = i18nKey.getID();
    }

    @Override
    public void setKeyID(long newID) {
        this.i18nKeyID = newID;
    }

    @Override
    public long getKeyID() {
        return this.i18nKeyID;
    }

    @Override
    public KeyDef getKeyDef() {
        // A fresh lookup by the stored ID on every call, with no caching in this class.
        return I18NKeyMapper.findByID(this.database, this.i18nKeyID);
    }

    @Override
    public void save() {
        try {
            I18NTranslationMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete() {
        boolean result = false;
        try {
            I18NTranslationMapper.delete(this.database, this.id);
            result = true;
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void incrementEquipmentVersions() {
        // The set has duplicates removed by EquipmentDef equality, so equipment reached through
        // several key usages has its version raised once.
        Set<EquipmentDef> childSet = getLinkedEquipment();
        for ( EquipmentDef current : childSet ) {
            current.incrementVersion();
        }
    }

    @Override
    public Set<EquipmentDef> getLinkedEquipment() {
        Set<EquipmentDef> childSet = new HashSet<EquipmentDef>();
        // Calls getKeyDef, so the key is read from the database on every call of this method.
        List<KeyUsageDef> childKeyUsageDefs = this.getKeyDef().getKeyUsages();
        for( KeyUsageDef current : childKeyUsageDefs ) {
            // Each usage is tried on its own: any exception from one, including a
            // NullPointerException from a null descendant, is printed and that usage skipped, so
            // the remaining usages are still collected.
            try {
                EquipmentDescendant childEquipmentDescendant = current.getEquipmentDescendant();
                EquipmentDef childEquipmentDef = childEquipmentDescendant.getEquipment();
                // Usages whose descendant has no equipment add nothing.
                if ( childEquipmentDef != null )
                    childSet.add(childEquipmentDef);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return childSet;
    }

    @Override
    public String getTableName() {
        return this.database.i18NTranslationTable.tableSchema.getName();
    }

    @Override
    public SupportedLocaleDef getCurrentLocale() {
        return this.locale;
    }

    @Override
    public void update(String variant) {
        // Sets the variant and saves through the mapper in one step, wrapping a DatabaseException
        // the same way save does.
        this.setVariant(variant);
        try {
            I18NTranslationMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "id=" + id +
                " i18nKeyID=" + i18nKeyID +
                " variant='" + variant + '\'' +
                " locale=" + locale;
    }

    @Override
    public boolean equals( Object check )
    {
        if ( !(check instanceof TranslationDef) )
            return false;

        TranslationDef equalsObject = (TranslationDef)check;

        // Compares id, key ID, variant and the locale, using the locale's own equals, called on
        // the other side's getCurrentLocale result.
        return (equalsObject.getID() == id) && 
                (equalsObject.getCurrentLocale().equals( locale )) &&
                SALDefinitionUtility.areEqual( equalsObject.getVariant(), variant ) &&
                (equalsObject.getKeyID() == i18nKeyID );
    }
}
