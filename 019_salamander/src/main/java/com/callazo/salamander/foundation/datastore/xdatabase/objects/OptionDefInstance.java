/*
 * Represents one option row of an ICE definition and acts on it through the shared
 * SALCrossDatabase. The scalar fields mirror the row and are written only by save(), through
 * OptionMapper, while the display name is kept in the resource table under resourceID and a
 * locale. Every related object (ICE, logic, graphics, BACview text and alarms, point list,
 * sequence of operation, help, program spec, configuration text) is looked up through its mapper
 * on each call, with nothing cached. delete() and copy() walk these related objects to remove or
 * duplicate them, and both finish by updating the owning ICE's hasOption flag.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewAlarmMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ConfigurationTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GraphicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEHelpMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointListMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ProgramSpecMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SequenceOfOperationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Child lookups all query by the id field, so it must hold the row's id before they are called; a
 * fresh instance has id 0.
 */
public class OptionDefInstance implements OptionDef {
    /**
     * Passed to every mapper call and also supplies the option table name.
     */
    private SALCrossDatabase database;

    private long id;
    /**
     * Id of the owning ICE row; getICE, getEquipment and incrementEquipmentVersions all resolve
     * through it.
     */
    private long iceID;
    private String referenceName;
    /**
     * Key of the localized display-name strings in the resource table; delete() removes that
     * resource along with the row.
     */
    private long resourceID;
    private boolean isDefault;
    private long sortOrder;
    private boolean publish;
    private boolean breaksZNRules;

    public OptionDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    @Override
    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }


    @Override
    public String getReferenceName() {
        return referenceName;
    }

    @Override
    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    @Override
    public long getResourceID() {
        return resourceID;
    }

    @Override
    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public long getICEID() {
        return iceID;
    }

    @Override
    public void setICEID(long iceID) {
        this.iceID = iceID;

    }

    @Override
    public void setICE(ICEDef ice) {
        // Keeps only the id; the ICE object is read again on each getICE call.
        this.iceID = ice.getID();
    }

    @Override
    public ICEDef getICE() {
        return ICEMapper.findByID(database, iceID);
    }

    @Override
    public long getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public boolean isPublish() {
        return publish;
    }

    @Override
    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    @Override
    public boolean breaksZNRules() {
        return breaksZNRules;
    }

    @Override
    public void setBreaksZNRules(boolean breaksZNRules) {
        this.breaksZNRules = breaksZNRules;
    }

    @Override
    public String getDisplayName(Locale locale) {
        // The text comes from the resource table for this resourceID and the given locale, not
        // from a field of this object.
        return ResourceMapper.getResourceString(database, locale, getResourceID());
    }

    public void setDisplayName(Locale locale, String displayName) {
        // Writes through ResourceMapper at once instead of storing a field, so save() is not what
        // persists the display name.
        ResourceMapper.setResourceString(database, locale, getResourceID(), displayName);
    }

    @Override
    public EquipmentDef getEquipment() {
        // Resolves the ICE again, then asks it for its equipment.
        return getICE().getEquipment();
    }

    @Override
    public void incrementEquipmentVersions() {
        // Version bumps are delegated to the owning ICE; update() and delete() call this before
        // changing the row.
        getICE().incrementEquipmentVersions();
    }

    @Override
    public String getDBTableName() {
        // delete() also uses this as the parent table name when finding this option's
        // source-control entries.
        return database.optionTable.tableSchema.getName();
    }

    @Override
    public void save() {
        try {
            // DatabaseException is rethrown unchecked, so callers see a failed save as a
            // RuntimeException.
            OptionMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete() {
        // Stays true unless a graphic or source-control delete reports false or an exception is
        // thrown; the return values of the other child deletes are ignored.
        boolean result = true;
        try {
            // Captured before the option row is removed so the same ICE object can be checked and
            // saved at the end.
            ICEDef iceDef = getICE();

            // Children are deleted before the option row; an exception at any step jumps to the
            // catch and leaves every later step, including the row delete, undone.
            LogicDef logicDef = getLogicDef();
            if(logicDef != null) {
                logicDef.delete();
            }
            List<GraphicDef> graphicList = getGraphicDefs();
            if (graphicList != null) {
                for (GraphicDef graphicDef : graphicList) {
                    if (!graphicDef.delete()) { //something bad happened
                        result = false;
                    }
                }
            }
            SequenceOfOperationDef sequenceDef = getSequenceOfOperationDef();
            if(sequenceDef != null){
                sequenceDef.delete();
            }
            IceHelpDef iceHelpDef = getIceHelpDef();
            if(iceHelpDef != null){
                iceHelpDef.delete();
            }
            ProgramSpecDef programSpecDef = getProgramSpecDef();
            if(programSpecDef != null){
                programSpecDef.delete();
            }
            ConfigurationTextDef configurationTextDef = getConfigurationTextDef();
            if(configurationTextDef != null){
                configurationTextDef.delete();
            }
            PointListDef pointListDef = getPointListDef();
            if(pointListDef != null){
                pointListDef.delete();
            }
            List<BacviewTextDef> bacviewTextDefs = getBacviews();
            for(BacviewTextDef bacviewTextDef: bacviewTextDefs){
                bacviewTextDef.delete();
            }
            List<BacviewAlarmDef> bacviewAlarmDefs = getBacviewAlarms();
            for(BacviewAlarmDef bacviewAlarmDef: bacviewAlarmDefs){
                bacviewAlarmDef.delete();
            }
            CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database,this);
            if(ccnPropertiesDef != null){
                ccnPropertiesDef.delete();
            }
            List<SourceControlDef> sourceControlDefs = SourceControlMapper.findAllByParent(database,getID(),getDBTableName());
            for (SourceControlDef sourceControlDef : sourceControlDefs) {
                if (!sourceControlDef.delete()){
                    result = false;
                }
            }
            // Versions are bumped while the option still exists, then the option row and its
            // display-name resource are removed.
            incrementEquipmentVersions();
            OptionMapper.delete(database, id);
            ResourceMapper.delete(database, resourceID);
            // Counts the ICE's options after this row is gone; when none are left the flag is
            // cleared and the ICE saved.
            if(iceDef.getOptions().size() == 0){
                iceDef.setHasOption(false);
                iceDef.save();
            }
        } catch (Exception e) {
            // Any failure, checked or unchecked, is printed and reported as false instead of
            // propagating.
            e.printStackTrace(); //something bad happened
            result = false;
        }
        return result;
    }

    @Override
    public void update(String referenceName, Locale locale, String displayName, boolean isDefault, long sortOrder, boolean publish, boolean breaksZNRules) {
        // Compared before the setters run, because afterwards every getter would return the new
        // values and no change could be detected.
        if (shouldUpdateEquipmentVersion(referenceName, locale, displayName, isDefault, sortOrder, publish, breaksZNRules)) {
            incrementEquipmentVersions();
        }
        this.setReferenceName(referenceName);
        // Goes straight to the resource table; save() below persists only the row fields.
        this.setDisplayName(locale, displayName);
        this.setIsDefault(isDefault);
        this.setSortOrder(sortOrder);
        this.setPublish(publish);
        this.setBreaksZNRules(breaksZNRules);
        this.save();
    }

    /**
     * Returns true at the first field that differs. Example: identical values except sortOrder
     * changed from 3 to 5 pass the first three checks and return true at the sortOrder check, so
     * versions are bumped once. referenceName and displayName must be non-null, since equals is
     * called on them.
     */
    private boolean shouldUpdateEquipmentVersion(String referenceName, Locale locale, String displayName, boolean isDefault, long sortOrder, boolean publish, boolean breaksZNRules) {
        if (!referenceName.equals(getReferenceName())) {
            return true;
        }
        // Only the display name in the given locale is compared; other locales are not checked.
        if (!displayName.equals(getDisplayName(locale))) {
            return true;
        }
        if (isDefault != isDefault()) {
            return true;
        }
        if (sortOrder != getSortOrder()) {
            return true;
        }
        if (publish != isPublish()) {
            return true;
        }
        if (breaksZNRules != breaksZNRules()) {
            return true;
        }

        return false;
    }

    @Override
    public OptionDef copy(Locale locale, ICEDef iceDef, boolean copySortOrder) {
        // With copySortOrder false, a sort order is computed from the target ICE's existing
        // options instead of reusing this one.
        long sortOrder = getSortOrder();
        if (!copySortOrder) {
            sortOrder = SALDefinitionUtility.getUniqueSortOrder(iceDef.getOptions());
        }
        OptionDef optionDef;
        try {
            // The new row gets this option's reference name, flags and the display name for the
            // given locale only, under the target ICE; if creation fails, copy returns null and no
            // children are copied.
            optionDef = OptionMapper.createOptionDef(
                    database,
                    this.getReferenceName(),
                    locale,
                    getDisplayName(locale),
                    iceDef,
                    this.isDefault(),
                    sortOrder,
                    this.isPublish(),
                    this.breaksZNRules());

        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }

        //Copy the Bacview Text Definitions
        List<BacviewTextDef> bacviewTextDefs = getBacviews();
        // Each child is copied onto the new option, the same way for every kind that follows.
        if (bacviewTextDefs != null) {
            for (BacviewTextDef bacviewTextDef : bacviewTextDefs) {
                bacviewTextDef.copy(locale, null, null, optionDef);
            }
        }
        //Copy the Bacview Alarm Definitions
        List<BacviewAlarmDef> bacviewAlarmDefs = getBacviewAlarms();
        if (bacviewAlarmDefs != null){
            for(BacviewAlarmDef bacviewAlarmDef : bacviewAlarmDefs){
                bacviewAlarmDef.copy(locale,null,optionDef);
            }
        }

        //Copy the Graphic Definitions
        List<GraphicDef> graphicList = getGraphicDefs();
        if (graphicList != null) {
            for (GraphicDef graphicDef : graphicList) {
                graphicDef.copy(null, null, optionDef);
            }
        }

//        Copy the the logic Definitions
        LogicDef logicDef = getLogicDef();
        if (logicDef != null) {
            // For logic, point list, sequence of operation and configuration text, the copy is
            // also pointed at the new option with setOption after copy returns.
            LogicDef copiedLogicDef = logicDef.copy(null, null, optionDef);
            copiedLogicDef.setOption(optionDef);
        }

//        Copy the the point list Definitions
        PointListDef pointListDef = getPointListDef();
        if (pointListDef != null) {
            PointListDef copiedPointListDef = pointListDef.copy(locale, null, optionDef);
            copiedPointListDef.setOption(optionDef);
        }

//        Copy the the sequence of operation Definitions
        SequenceOfOperationDef sequenceOfOperationDef = getSequenceOfOperationDef();
        if (sequenceOfOperationDef != null) {
            SequenceOfOperationDef copiedSequenceOfOperationDef = sequenceOfOperationDef.copy(locale, null, optionDef);
            copiedSequenceOfOperationDef.setOption(optionDef);
        }

//        Copy the the ice help Definitions
        IceHelpDef iceHelpDef = getIceHelpDef();
        if (iceHelpDef != null) {
            iceHelpDef.copy(locale, null, optionDef);
        }

//        Copy the the program spec Definitions
        ProgramSpecDef programSpecDef = getProgramSpecDef();
        if (programSpecDef != null) {
            programSpecDef.copy(locale, null, optionDef);
        }

//        Copy the the config text Definitions
        ConfigurationTextDef configurationTextDef = getConfigurationTextDef();
        if (configurationTextDef != null) {
            ConfigurationTextDef copiedConfigurationTextDef = configurationTextDef.copy(locale, null, optionDef);
            copiedConfigurationTextDef.setOption(optionDef);
        }
        //Copy the CCNProperties Definitions
        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database,this);
        // CCN properties have no getter in this class; they are found by relating them to this
        // object.
        if(ccnPropertiesDef != null){
            ccnPropertiesDef.copy(optionDef);
        }


        // Marks the target ICE as having options and saves it, whether or not the flag was already
        // set.
        iceDef.setHasOption(true);
        iceDef.save();
        return optionDef;
    }

    @Override
    public boolean hasPointList() {
        // Each has* check runs the full lookup query, so calling it and then the getter queries
        // twice.
        return getPointListDef() != null;
    }

    @Override
    public PointListDef getPointListDef() {
        return PointListMapper.findByOptionID(database, id);
    }

    @Override
    public boolean hasSequenceOfOperation() {
        return getSequenceOfOperationDef() != null;
    }

    @Override
    public SequenceOfOperationDef getSequenceOfOperationDef() {
        return SequenceOfOperationMapper.findByOptionID(database, id);
    }

    @Override
    public boolean hasConfigurationText() {
        return getConfigurationTextDef() != null;
    }

    @Override
    public ConfigurationTextDef getConfigurationTextDef() {
        return ConfigurationTextMapper.findByOption(database, id);
    }

    @Override
    public boolean hasHelpText() {
        return getIceHelpDef() != null;
    }

    @Override
    public IceHelpDef getIceHelpDef() {
        return ICEHelpMapper.findByOptionID(database, id);
    }

    @Override
    public boolean hasLogic() {
        return getLogicDef() != null;
    }

    @Override
    public LogicDef getLogicDef() {
        return LogicMapper.findByOptionID(database, id);
    }

    @Override
    public boolean hasGraphic() {
        return !getGraphicDefs().isEmpty();
    }

    @Override
    public GraphicDef getGraphicDef(GraphicIdentifier identifier) {
        List<GraphicDef> graphicDefs = getGraphicDefs();
        for (GraphicDef graphicDef : graphicDefs) {
            // Identifiers are compared with ==, so the first graphic holding the same identifier
            // reference is returned, or null when none does.
            if (graphicDef.getIdentifier() == identifier) {
                return graphicDef;
            }
        }
        return null;
    }

    @Override
    public List<GraphicDef> getGraphicDefs() {
        return GraphicMapper.findAllByOptionID(database, id);
    }

    @Override
    public boolean hasBacview() {
        return !getBacviews().isEmpty();
    }

    @Override
    public List<BacviewTextDef> getBacviews() {
        return BACViewTextMapper.findByOptionID(database, id);
    }

    @Override
    public BacviewTextDef getBacview(BacviewScreenDef bacviewScreenDef) {
        // Looks up by this option's id plus the screen's id, so bacviewScreenDef must be non-null.
        return BACViewTextMapper.findByOptionAndScreenID(database, id, bacviewScreenDef.getID());
    }

    @Override
    public List<BacviewAlarmDef> getBacviewAlarms() {
        return BACViewAlarmMapper.findByOptionID(database, id);
    }

    @Override
    public boolean hasBacviewAlarm() {
        return !getBacviewAlarms().isEmpty();
    }


    @Override
    public String toString() {
        return "id=" + id + " iceID=" + iceID + " referenceName='" + referenceName + '\'' + " resourceID=" + resourceID + " isDefault=" + isDefault + " sortOrder=" + sortOrder + " publish=" + publish + " breaksZNRules=" + breaksZNRules;
    }

    @Override
    public boolean equals(Object object) {
        // Accepts any OptionDef implementation and compares through its getters; the database
        // field takes no part.
        if (!(object instanceof OptionDef)) {
            return false;
        }
        OptionDef otherObject = (OptionDef) object;
        // Reference names go through SALDefinitionUtility.areEqual; every other field is compared
        // with ==.
        return otherObject.getID() == id
                && otherObject.getICEID() == iceID
                && otherObject.getResourceID() == resourceID
                && otherObject.isPublish() == publish
                && otherObject.breaksZNRules() == breaksZNRules
                && otherObject.getSortOrder() == sortOrder
                && otherObject.isDefault() == isDefault
                && SALDefinitionUtility.areEqual(otherObject.getReferenceName(),referenceName);

    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares.
        return Objects.hash(id, iceID, resourceID, publish, breaksZNRules, sortOrder, isDefault, referenceName);
    }

    @Override
    public boolean hasProgramSpec() {
        return getProgramSpecDef() != null;
    }

    @Override
    public ProgramSpecDef getProgramSpecDef() {
        return ProgramSpecMapper.findByOptionID(database,id);
    }
}
