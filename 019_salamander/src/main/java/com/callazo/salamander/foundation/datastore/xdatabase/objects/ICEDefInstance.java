/*
 * Holds the columns of one ICE row in fields and reaches everything related to it through the
 * mappers, querying by id on every call. No related object is cached, so a getter sees the
 * database as it is at that moment. Field setters change only memory; save, update and setPublish
 * with update write the row through ICEMapper. delete and copy catch DatabaseException, print it
 * and return false or null, while save wraps it in a RuntimeException. Deletion, and changes that
 * alter what an equipment offers, raise the version of every equipment the ICE belongs to through
 * incrementEquipmentVersions.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicUnitDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewAlarmMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ConfigurationTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GlobalICEReferenceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GraphicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICECategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEHelpMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LinkMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicUnitMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointListMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ProgramSpecMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SequenceOfOperationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One ICE (selectable item) of a library database. An ICE belongs to an ICE category of an
 * equipment; a global ICE has no category and is used by equipment through global ICE references.
 * Its texts, points, logic, graphics and BACview content hang off it, or off its options.
 */
public class ICEDefInstance implements ICEDef {
    /**
     * Shared with every mapper call and set once in the constructor.
     */
    private SALCrossDatabase database;

    /**
     * Stays 0 until setID is called. Every related-object query filters by it, so on an unstored
     * instance those queries look for ID 0.
     */
    private long id;
    /**
     * Null marks a global ICE. getICECategory then returns null, and getEquipment falls back to
     * the global references.
     */
    private Long iceCategoryID;
    private String referenceName;
    /**
     * The row of the localized display name. update rewrites it, delete removes it and copy
     * creates a new one.
     */
    private long resourceID;
    private long sortOrder;
    private boolean defaultSelected;
    private boolean hidden;
    private boolean hasOption;
    private boolean showInSpec;
    private boolean showInEngineering;
    private boolean breaksZNRules;
    private boolean publish;

    /**
     * Only the database is set here; all other fields keep their Java defaults until the setters
     * or update fill them.
     */
    public ICEDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    /**
     * The name of the ICE table, which is the same for every instance.
     */
    public String getDBTableName() {
        return database.iceTable.tableSchema.getName();
    }

    /**
     * Read from the resource row on each call. For a locale without a string, the result is
     * whatever ResourceMapper returns.
     */
    public String getDisplayName(Locale locale) {
        return ResourceMapper.getResourceString(database, locale, resourceID);
    }

    /** The equipment of the ICE's category; a global ICE (no category) gives the first equipment that uses it, or null. */
    public EquipmentDef getEquipment() {
        ICECategoryDef category = getICECategory();
        if (category != null)
            return category.getEquipment();
        List<GlobalICEReferenceDef> references = getGlobalICEReferences();
        // Returns the first reference's equipment, which can be null. incrementEquipmentVersions
        // checks each equipment for null instead.
        return references.isEmpty() ? null : references.get(0).getEquipmentDef();
    }

    /** Every equipment the ICE belongs to gets a new version. */
    public void incrementEquipmentVersions() {
        // A categorized ICE bumps only its category's equipment and returns without looking at
        // global references.
        ICECategoryDef category = getICECategory();
        if (category != null) {
            category.getEquipment().incrementVersion();
            return;
        }
        // There is one increment per reference, so an equipment reached through two references is
        // incremented twice.
        for (GlobalICEReferenceDef reference : getGlobalICEReferences()) {
            EquipmentDef equipment = reference.getEquipmentDef();
            if (equipment != null)
                equipment.incrementVersion();
        }
    }

    public List<GlobalICEReferenceDef> getGlobalICEReferences() {
        return GlobalICEReferenceMapper.findByICEID(database, id);
    }

    /** Deletes the ICE with its options, links and resource. */
    public boolean delete() {
        try {
            // Versions are raised first, while the category and the references can still be found.
            incrementEquipmentVersions();
            for (OptionDef option : getOptions())
                option.delete();
            removeLinks();
            // The resource row is removed after the ICE row, which refers to it by resourceID. If
            // any step throws, the earlier steps are not undone here and false is returned.
            ICEMapper.delete(database, id);
            ResourceMapper.delete(database, resourceID);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A copy in another category: the row with the display name of the default locale, then its
     * options, texts, points, logic units, logic, graphics and BACview alarms. Links are copied
     * with the whole equipment, as they need the copied targets.
     */
    public ICEDef copy(Locale defaultLocale, ICECategoryDef iceCategoryDef, boolean defaultSelected) {
        try {
            ICEDefInstance copy = new ICEDefInstance(database);
            // Only the category ID is copied. A null category gives a global copy, and the
            // equipment used below is then null.
            copy.setICECategory(iceCategoryDef);
            copy.setReferenceName(referenceName);
            // Creates a new resource row holding only the display name of the default locale, so
            // names in other locales are not carried over.
            copy.setResourceID(ResourceMapper.createResourceDef(database, defaultLocale, getDisplayName(defaultLocale), null).getID());
            copy.setSortOrder(sortOrder);
            // Taken from the parameter, not from this ICE.
            copy.setDefaultSelected(defaultSelected);
            copy.setHidden(hidden);
            copy.setHasOption(hasOption);
            copy.setShowInSpec(showInSpec);
            copy.setShowInEngineering(showInEngineering);
            copy.setBreaksZNRules(breaksZNRules);
            copy.setPublish(publish);
            // Inserted before any child, so the copy has the ID that the children attach to.
            ICEMapper.add(database, copy);
            for (OptionDef option : getOptions())
                option.copy(defaultLocale, copy, true);
            // Each getter runs its query again, so the null check and the copy call each read the
            // database.
            if (getSequenceOfOperation() != null)
                getSequenceOfOperation().copy(defaultLocale, copy, null);
            if (getConfigurationTextDef() != null)
                getConfigurationTextDef().copy(defaultLocale, copy, null);
            if (getIceHelpDef() != null)
                getIceHelpDef().copy(defaultLocale, copy, null);
            if (getProgramSpecDef() != null)
                getProgramSpecDef().copy(defaultLocale, copy, null);
            if (getPointList() != null)
                getPointList().copy(defaultLocale, copy, null);
            for (LogicUnitDef unit : getLogicUnits())
                unit.copy(copy);
            // The target category's equipment, passed to the logic, graphic and BACview text
            // copies; it is null for a global copy.
            EquipmentDef equipment = iceCategoryDef == null ? null : iceCategoryDef.getEquipment();
            if (getLogic() != null)
                getLogic().copy(equipment, copy, null);
            for (GraphicDef graphic : getGraphicDefs())
                graphic.copy(equipment, copy, null);
            for (BacviewAlarmDef alarm : getBacviewAlarms())
                alarm.copy(defaultLocale, copy, null);
            for (BacviewTextDef text : getBacviews())
                text.copy(defaultLocale, equipment, copy, null);
            return copy;
        } catch (DatabaseException e) {
            e.printStackTrace();
            // Rows already inserted for the copy stay in the database.
            return null;
        }
    }

    public void setReferenceName(String name) {
        this.referenceName = name;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setHasOption(boolean hasOption) {
        this.hasOption = hasOption;
    }

    public boolean getHasOption() {
        return hasOption;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isDefaultSelected() {
        return defaultSelected;
    }

    public void setDefaultSelected(final boolean defaultSelected) {
        this.defaultSelected = defaultSelected;
    }

    public boolean isShowInSpec() {
        return showInSpec;
    }

    public void setShowInSpec(final boolean showInSpec) {
        this.showInSpec = showInSpec;
    }

    public boolean isShowInEngineering() {
        return showInEngineering;
    }

    public void setShowInEngineering(final boolean showInEngineering) {
        this.showInEngineering = showInEngineering;
    }

    public void setPublish(final boolean publish) {
        this.publish = publish;
    }

    /** With update the change is saved at once, and the options follow it. */
    public void setPublish(final boolean publish, boolean update) {
        this.publish = publish;
        if (update) {
            // The options are read afresh, and each gets the same flag and is saved before the ICE
            // row itself.
            for (OptionDef option : getOptions()) {
                option.setPublish(publish);
                option.save();
            }
            save();
        }
    }

    public boolean isPublish() {
        return publish;
    }

    public void setBreaksZNRules(final boolean breaksZNRules) {
        this.breaksZNRules = breaksZNRules;
    }

    public boolean breaksZNRules() {
        return breaksZNRules;
    }

    public SequenceOfOperationDef getSequenceOfOperation() {
        return SequenceOfOperationMapper.findByICEID(database, id);
    }

    public ConfigurationTextDef getConfigurationTextDef() {
        return ConfigurationTextMapper.findByICEID(database, id);
    }

    public IceHelpDef getIceHelpDef() {
        return ICEHelpMapper.findByICEID(database, id);
    }

    public ProgramSpecDef getProgramSpecDef() {
        return ProgramSpecMapper.findByICEID(database, id);
    }

    public List<BacviewTextDef> getBacviews() {
        return BACViewTextMapper.findByICEID(database, id);
    }

    public BacviewTextDef getBacview(final BacviewScreenDef bacviewScreen) {
        return BACViewTextMapper.findByICEAndScreenID(database, id, bacviewScreen.getID());
    }

    public List<BacviewAlarmDef> getBacviewAlarms() {
        return BACViewAlarmMapper.findByICEID(database, id);
    }

    /** The option with this reference name, or null. */
    public OptionDef getOption(String name) {
        // Returns the first option, in the order OptionMapper gives them, whose reference name
        // matches.
        for (OptionDef option : getOptions()) {
            if (option.getReferenceName().equals(name))
                return option;
        }
        return null;
    }

    public PointListDef getPointList() {
        return PointListMapper.findByICEID(database, id);
    }

    /** The first logic of the ICE, or null. */
    public LogicDef getLogic() {
        List<LogicDef> logics = LogicMapper.findByICEID(database, id);
        return logics.isEmpty() ? null : logics.get(0);
    }

    public List<LogicUnitDef> getLogicUnits() {
        return LogicUnitMapper.findByICEID(database, id);
    }

    public GraphicDef getGraphicDef(GraphicIdentifier identifier) {
        for (GraphicDef graphic : getGraphicDefs()) {
            // Compared with ==, by identity rather than with equals.
            if (graphic.getIdentifier() == identifier)
                return graphic;
        }
        return null;
    }

    public List<GraphicDef> getGraphicDefs() {
        return GraphicMapper.findAllByICEID(database, id);
    }

    public List<OptionDef> getOptions() {
        return OptionMapper.findByICEID(database, id);
    }

    public void setICECategory(ICECategoryDef iceCategoryDef) {
        // Only the ID is kept; null makes the ICE global.
        this.iceCategoryID = iceCategoryDef == null ? null : iceCategoryDef.getID();
    }

    public void setICECategoryID(Long iceCategoryID) {
        this.iceCategoryID = iceCategoryID;
    }

    public Long getICECategoryID() {
        return iceCategoryID;
    }

    public ICECategoryDef getICECategory() {
        // Looked up again on each call.
        return iceCategoryID == null ? null : ICECategoryMapper.findByID(database, iceCategoryID);
    }

    /** The links that start at this ICE. */
    public List<LinkDef> getLinks() {
        return LinkMapper.findByLinkFromID(database, id);
    }

    /** The links of this ICE whose target is not an ICE of the same equipment. */
    public List<LinkDef> getExternalLinks() {
        List<LinkDef> external = new ArrayList<LinkDef>();
        EquipmentDef equipment = getEquipment();
        for (LinkDef link : getLinks()) {
            ICEDef target = link.getLinkTo();
            EquipmentDef targetEquipment = target == null ? null : target.getEquipment();
            // A link is external when this ICE or its target has no equipment, or when their
            // equipment IDs differ. For example, for an ICE in equipment 5 with links to targets
            // in equipment 5 and 7, only the link to the target in 7 is kept.
            if (equipment == null || targetEquipment == null || targetEquipment.getID() != equipment.getID())
                external.add(link);
        }
        return external;
    }

    /** The links of this ICE by the reference name of their target. */
    public HashMap<String, LinkDef> getLinksAsMap() {
        HashMap<String, LinkDef> map = new HashMap<String, LinkDef>();
        for (LinkDef link : getLinks()) {
            ICEDef target = link.getLinkTo();
            // Links without a target are skipped. If two targets share a reference name, only the
            // later link stays in the map.
            if (target != null)
                map.put(target.getReferenceName(), link);
        }
        return map;
    }

    public void removeLinks() {
        // Deletes only links that start at this ICE; links from other ICEs to it are left alone.
        for (LinkDef link : getLinks())
            link.delete();
    }

    public void setSortOrder(final long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    public long getResourceID() {
        return resourceID;
    }

    public void save() {
        try {
            // Writes the current fields. Unlike delete and copy, a failure reaches the caller as
            // an unchecked exception.
            ICEMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    /** Changes the ICE; a change of what the equipment offers makes a new equipment version. */
    public void update(String name, Locale resourceLocale, String displayName, boolean showInSpec,
                       boolean showInEngineering, long sortOrder, boolean hidden, boolean defaultSelected,
                       boolean publish, boolean breaksZNRules, boolean hasOption) {
        // The comparison runs before the fields change. sortOrder and publish are left out, so
        // changing only those saves without a new equipment version; for example, sortOrder going
        // from 3 to 4 alone gives no increment. A new display name in this locale does count as a
        // change.
        boolean changed = !name.equals(referenceName) || showInSpec != this.showInSpec
                || showInEngineering != this.showInEngineering || hidden != this.hidden
                || defaultSelected != this.defaultSelected || breaksZNRules != this.breaksZNRules
                || hasOption != this.hasOption || !displayName.equals(getDisplayName(resourceLocale));
        if (changed)
            incrementEquipmentVersions();
        // The string is written even when it is unchanged, and before the row itself is saved.
        ResourceMapper.setResourceString(database, resourceLocale, resourceID, displayName);
        this.referenceName = name;
        this.showInSpec = showInSpec;
        this.showInEngineering = showInEngineering;
        this.sortOrder = sortOrder;
        this.hidden = hidden;
        this.defaultSelected = defaultSelected;
        this.publish = publish;
        this.breaksZNRules = breaksZNRules;
        this.hasOption = hasOption;
        save();
    }

    public String toString() {
        return "id=" + id + " iceCategoryID=" + iceCategoryID + " referenceName='" + referenceName + "' resourceID=" + resourceID;
    }

    public boolean equals(Object object) {
        if (!(object instanceof ICEDef))
            return false;
        ICEDef other = (ICEDef) object;
        // Equal to any ICEDef, not only this class, that has the same ID and a reference name that
        // is equal, with nulls handled.
        return other.getID() == id && SALDefinitionUtility.areEqual(other.getReferenceName(), referenceName);
    }

    public int hashCode() {
        // Uses only the ID, so objects that are equal always share a hash.
        return Long.hashCode(id);
    }
}
