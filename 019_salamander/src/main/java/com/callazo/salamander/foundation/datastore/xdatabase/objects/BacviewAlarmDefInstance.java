/*
 * Holds one BACview alarm row tied to an ICE or an Option through nullable ids, with its display
 * name kept per locale in the resource table under resourceID. Persistence goes through
 * BACViewAlarmMapper and ResourceMapper. A change made through update, and every delete, bumps the
 * owning equipment's version, reached through the Option when one is found and through the ICE
 * otherwise. update restores the old field values if saving fails, so the object keeps matching
 * the stored row.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewAlarmMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;

import java.util.Locale;

public class BacviewAlarmDefInstance implements BacviewAlarmDef
{
    private SALCrossDatabase database;
    private long id;
    private Locale locale;
    private String alarmId;
    private String description;
    /**
     * Package-private, unlike the other fields.
     */
    boolean useHorn;
    /**
     * Boxed so an unset link can be told apart from an id; hasICEID and hasOptionID test for null.
     */
    private Long iceID;
    private Long optionID;
    private long resourceID; //Representing the multilingual data in the resourceTable
    private BacviewIdentifier identifier;

    public BacviewAlarmDefInstance(SALCrossDatabase database)
    {
        this.database = database;
    }

    public long getID()
    {
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
    }

    public String getDBTableName()
    {
        return database.bacViewAlarmTable.tableSchema.getName();
    }

    public Locale getLocale()
    {
        return locale;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public String getAlarmId()
    {
        return alarmId;
    }

    public void setAlarmId(String alarmId)
    {
        this.alarmId = alarmId;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isHorn()
    {
        return useHorn;
    }

    public void setHorn(boolean horn)
    {
        useHorn = horn;
    }

    public ICEDef getICE()
    {
        return ICEMapper.findByID(database,iceID);
    }

    public void setICE(ICEDef iceDef)
    {
        // Only the id is kept; getICE looks the ICE up again on each call.
        iceID = iceDef.getID();
    }

    public void setICEID(long id)
    {
        iceID = id;
    }

    public Long getICEID()
    {
        return iceID;
    }

    public boolean hasICEID()
    {
        return iceID != null;
    }

    public OptionDef getOption()
    {
        return OptionMapper.findByID(database, optionID);
    }

    public void setOption(OptionDef optionDef)
    {
        optionID = optionDef.getID();
    }

    public void setOptionID(long id)
    {
        optionID = id;
    }

    public Long getOptionID()
    {
        return optionID;
    }

    public boolean hasOptionID()
    {
        return optionID != null;
    }

    public BacviewIdentifier getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(BacviewIdentifier identifier)
    {
        this.identifier = identifier;
    }

    /**
     * Fetched from ResourceMapper for the given locale on every call; unlike description, no copy
     * is held in a field.
     */
    public String getDisplayName(Locale locale)
    {
        return ResourceMapper.getResourceString(database, locale, getResourceID());
    }

    /**
     * Goes to ResourceMapper under this alarm's resourceID rather than into a field, so save does
     * not carry it.
     */
    public void setDisplayName(Locale locale, String displayString)
    {
        ResourceMapper.setResourceString(database, locale, getResourceID(), displayString);
    }

    public BacviewAlarmDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef)
    {
        try
        {
            // The copy takes the display name for the given locale and ties the new alarm to the
            // ICE and Option passed in; null means the create failed.
            return BACViewAlarmMapper.createBacviewAlarmDef(database,locale,getAlarmId(),getDisplayName(locale),isHorn(), iceDef,optionDef,getIdentifier());
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public void save()
    {
        try
        {
            BACViewAlarmMapper.save(database, this);
        }
        catch (DatabaseException e)
        {
            // Wraps the failure in IllegalStateException naming the alarm id; update relies on
            // this exception type to roll back its fields.
            throw new IllegalStateException("Could not save alarm " + alarmId, e);
        }
    }

    public boolean delete()
    {
        try
        {
            // The version is bumped first, then the alarm row and then its resource entry are
            // deleted; a failure part way leaves the earlier steps done and returns false.
            incrementEquipmentVersions();
            BACViewAlarmMapper.delete(database, id);
            ResourceMapper.delete(database, resourceID);
            return true;
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
            return false;
        }
    }


    public void update(Locale locale, String alarmId, String description, boolean isHorn)
    {
        // Computed before the setters run, since it compares the arguments with the current
        // values.
        boolean versionChanged = shouldUpdateEquipmentVersion(locale, alarmId, description, isHorn);
        Locale oldLocale = getLocale();
        String oldAlarmId = getAlarmId();
        String oldDescription = getDescription();
        boolean oldHorn = isHorn();

        setLocale(locale);
        setAlarmId(alarmId);
        setDescription(description);
        setHorn(isHorn);
        try
        {
            save();
        }
        catch (IllegalStateException e)
        {
            // Restores the previous values so the object matches what is stored, then rethrows;
            // the equipment version is not bumped on failure.
            setLocale(oldLocale);
            setAlarmId(oldAlarmId);
            setDescription(oldDescription);
            setHorn(oldHorn);
            throw e;
        }

        // Runs only after a successful save, and only if some field actually changed.
        if(versionChanged)
        {
            incrementEquipmentVersions();
        }
    }

    public EquipmentDef getEquipment()
    {
        EquipmentDef equipmentDef;
        // When an option exists getOption queries twice here; with no option the ICE path is
        // taken.
        if(getOption() != null)
        {
            equipmentDef = getOption().getEquipment();
        }
        else
        {
            equipmentDef = getICE().getEquipment();
        }
        return equipmentDef;
    }

    public void setResourceID(long resourceID)
    {
        this.resourceID = resourceID;
    }

    public long getResourceID()
    {
        return resourceID;
    }

    public void incrementEquipmentVersions()
    {
        OptionDef optionDef = getOption();
        if(optionDef != null)
        {
            optionDef.incrementEquipmentVersions();
        }
        else
        {
            getICE().incrementEquipmentVersions();
        }
    }

    private boolean shouldUpdateEquipmentVersion(Locale locale, String alarmId, String description, boolean isHorn)
    {
        // Any difference counts; e.g. flipping only the horn from false to true still bumps the
        // version.
        if(!locale.equals(getLocale())) return true;
        if(!alarmId.equals(getAlarmId())) return true;
        if(!description.equals(getDescription())) return true;
        if(isHorn != isHorn()) return true;

        return false;
    }

    @Override
    public String toString()
    {
        return "id=" + id +
                ", locale=" + locale +
                ", alarmId='" + alarmId + '\'' +
                ", description='" + description + '\'' +
                ", useHorn=" + useHorn +
                ", iceID=" + iceID +
                ", optionID=" + optionID +
                ", resourceID=" + resourceID +
                ", identifier=" + identifier;
    }

    @Override
    public boolean equals(Object object)
    {
        if(!(object instanceof BacviewAlarmDef))
            return false;

        BacviewAlarmDef otherDefinition = (BacviewAlarmDef)object;

        // identifier is compared by reference and display names are compared for this object's
        // locale, which looks up both resource strings; the locale and description fields
        // themselves are not compared.
        return otherDefinition.getID() == this.id &&
                otherDefinition.isHorn() == this.useHorn &&
                otherDefinition.getResourceID() == this.resourceID &&
                otherDefinition.getIdentifier() == this.identifier &&
                SALDefinitionUtility.areEqual(otherDefinition.getAlarmId(), this.alarmId) &&
                SALDefinitionUtility.areEqual(otherDefinition.getDisplayName(this.locale), getDisplayName(this.locale)) &&
                SALDefinitionUtility.areEqual(otherDefinition.getICEID(), this.iceID) &&
                SALDefinitionUtility.areEqual(otherDefinition.getOptionID(), this.optionID);
    }
}
