/*
 * Implements EquipmentDef as a database-backed equipment record. Its scalar fields live in memory
 * and are written through EquipmentMapper when save() runs. Display names and related child
 * objects (ICE categories, schematics, graphics, BACview screens, mappings and others) are fetched
 * from the shared SALCrossDatabase by this record's id on each call. update() compares incoming
 * values with the current ones to decide whether to stamp a date-based minor version, then applies
 * them and saves. copy() creates a new equipment row and has each child copy itself onto it, with
 * ICE categories before the links between ICEs; delete() removes children, then the equipment row,
 * then its display-name resource.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentCategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.LonMappingDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.datastore.definitions.PermissionsDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.datastore.definitions.SelectionMappingDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyUsageDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.AttachmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewScreenMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentCategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentTouchMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GlobalICEReferenceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GraphicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICECategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LonMappingMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ParseFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PermissionsMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SchematicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SelectionMappingMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.PermissionsFileType;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/* Equipment */
public class EquipmentDefInstance implements EquipmentDef {
    /**
     * Shared database handle passed to every mapper call; only the constructor assigns it, and it
     * is never reassigned in this class.
     */
    private SALCrossDatabase database;
    private String referenceName;
    private String majorVersion;
    private String minorVersion;
    /**
     * Only the category's ID is kept; getEquipmentCategory() looks the category up in the database
     * on each call instead of holding an object.
     */
    private long equipmentCategoryID;
    /**
     * Position among the equipment of a category; copy() can replace it with a value unused in the
     * target category.
     */
    private long sortOrder;
    private boolean showInSpec;
    private boolean showInEngineering;
    private String icon;
    private boolean markedForZN;
    /**
     * The one-argument setter changes only this field; setPublish(boolean, boolean) also cascades
     * to ICE categories and saves.
     */
    private boolean publish;
    private boolean internationalize;
    /**
     * Primary key of the equipment row; every child lookup, delete() and hashCode() use it, so
     * setID must run before any of them.
     */
    private long id;
    /**
     * Key of the localized resource that holds the display name; getDisplayName and setDisplayName
     * go through it, and delete() removes that resource last.
     */
    private long resourceID;
    private boolean useUnitaryNaming;
    /**
     * May be null; shouldUpdateEquipmentVersion compares it with Objects.equals.
     */
    private String restriction;

    public void setID(long id) {
        this.id = id;
    }

    @Override
    public long getID() {
        return id;
    }

    /**
     * Only the database is set here; every other field starts at its Java default (null, 0 or
     * false) until the setters fill it.
     */
    public EquipmentDefInstance(SALCrossDatabase database) {
        this.database = database;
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
    public String getMajorVersion() {
        return majorVersion;
    }

    @Override
    public void setMajorVersion(String majorVersion) {
        this.majorVersion = majorVersion;
    }

    @Override
    public String getMinorVersion() {
        return minorVersion;
    }

    @Override
    public void setMinorVersion(String minorVersion) {
        this.minorVersion = minorVersion;
    }

    @Override
    public EquipmentCategoryDef getEquipmentCategory() {
        // Each call is a fresh lookup by the stored ID; getEquipmentCategoryReferenceName treats a
        // null result as no category.
        return EquipmentCategoryMapper.findByID(database, equipmentCategoryID);
    }

    @Override
    public String getEquipmentCategoryReferenceName() {
        // Yields null instead of throwing when no category is found for the stored ID.
        EquipmentCategoryDef equipmentCategory = this.getEquipmentCategory();
        if (equipmentCategory != null) {
            return this.getEquipmentCategory().getReferenceName();
        }
        return null;
    }

    @Override
    public void setEquipmentCategory(EquipmentCategoryDef equipmentCategory) {
        // Stores only the ID, so equipmentCategory must not be null; nothing reaches the database
        // until save() runs.
        this.equipmentCategoryID = equipmentCategory.getID();
    }

    @Override
    public void setEquipmentCategoryID(long id) {
        this.equipmentCategoryID = id;
    }

    @Override
    public long getEquipmentCategoryID() {
        return equipmentCategoryID;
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
    public boolean isShowInSpec() {
        return showInSpec;
    }

    @Override
    public void setShowInSpec(boolean showInSpec) {
        this.showInSpec = showInSpec;
    }

    @Override
    public boolean isShowInEngineering() {
        return showInEngineering;
    }

    @Override
    public void setShowInEngineering(boolean showInEngineering) {
        this.showInEngineering = showInEngineering;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public boolean isMarkedForZN() {
        return markedForZN;
    }

    @Override
    public void setMarkForZN(boolean markForZN) {
        this.markedForZN = markForZN;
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
    public String getRestriction() {
        return restriction;
    }

    @Override
    public void setRestriction(String restriction) {
        this.restriction = restriction;
    }

    /**
     * With includeChildren the flag is pushed to every ICE category, and each gets includeChildren
     * in turn. The equipment row is saved at once; a DatabaseException is rethrown unchecked,
     * so the caller can tell the save failed.
     */
    @Override
    public void setPublish(boolean publish, boolean includeChildren) {
        // The field is set first, so the save below writes the new flag even when children are
        // skipped.
        this.setPublish(publish);

        if (includeChildren) {
            // Categories are read from the database by this equipment's id; each receives the same
            // includeChildren value, so the flag passes down as far as the children carry it.
            List<ICECategoryDef> iceCategoryList = this.getICECategories();
            for (ICECategoryDef iceCategoryDef : iceCategoryList) {
                iceCategoryDef.setPublish(publish, includeChildren);
            }
        }

        try {
            // Saves every current in-memory field, not only publish; update() calls this method
            // partway through and then saves again once the remaining fields are set.
            EquipmentMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isInternationalize() {
        return internationalize;
    }

    @Override
    public void setInternationalize(boolean internationalize) {
        this.internationalize = internationalize;
    }

    @Override
    public String getDisplayName(Locale locale) {
        // Read from the resource table on every call, keyed by resourceID and locale; the display
        // name is never cached in this object.
        return ResourceMapper.getResourceString(database, locale, this.getResourceID());
    }

    @Override
    public void setDisplayName(Locale locale, String displayName) {
        // Writes through to the database at once, unlike the field setters, which take effect only
        // when save() runs.
        ResourceMapper.setResourceString(database, locale, this.getResourceID(), displayName);
    }

    @Override
    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    @Override
    public long getResourceID() {
        return resourceID;
    }

    @Override
    public String getDBTableName() {
        // This table name, together with the id, identifies this equipment as a parent; delete()
        // uses both to find source-control rows.
        return database.equipmentTable.getName();
    }

    @Override
    public EquipmentDef copy(Locale locale, EquipmentCategoryDef equipmentCategoryDef, String displayName, String referenceName, String majorVersion, String minorVersion, boolean copySortOrder) {
        /* Main object */
        long sortOrder = this.getSortOrder();
        // With copySortOrder false, a sort order unused in the target category is taken from that
        // category's equipment list, so equipmentCategoryDef must be non-null here; with true, the
        // original's value is reused as it is.
        if (!copySortOrder) {
            sortOrder = SALDefinitionUtility.getUniqueSortOrder(equipmentCategoryDef.getEquipmentList());
        }
        EquipmentDef copiedEquipmentDef;
        try {
            // The new row takes the caller's name, versions, category and display name and copies
            // every other scalar setting from this equipment; useUnitaryNaming is read from the
            // field directly.
            copiedEquipmentDef = EquipmentMapper.createEquipment(database, referenceName, locale, displayName, majorVersion, minorVersion, equipmentCategoryDef, sortOrder, this.isShowInSpec(), this.isShowInEngineering(), this.getIcon(), this.isMarkedForZN(), this.isPublish(), this.isInternationalize(), this.useUnitaryNaming, this.getRestriction());
        } catch (DatabaseException e) {
            // On a database error no children are copied and null is returned, so callers must
            // check the result.
            e.printStackTrace();
            return null;
        }

        /* Related objects */
        /* Schematics */
        List<SchematicDef> schematicDefs = this.getSchematics();
        // Each child copies itself onto the new equipment; an unchecked exception in any child
        // copy is not caught here and reaches the caller after the new row already exists.
        for (SchematicDef schematicDef : schematicDefs) {
            schematicDef.copy(copiedEquipmentDef);
        }

        /* BacviewFiles */
        List<BacviewFileDef> bacviewFileDefs = this.getBacviewFiles();
        for (BacviewFileDef bacviewFileDef : bacviewFileDefs) {
            bacviewFileDef.copy(copiedEquipmentDef);
        }

        /* Attachments */
        List<AttachmentDef> attachmentDefs = this.getAttachments();
        for (AttachmentDef attachmentDef : attachmentDefs) {
            attachmentDef.copy(copiedEquipmentDef);
        }

        /* ParseFiles */
        List<ParseFileDef> parseFileDefs = this.getParseFiles();
        for (ParseFileDef parseFileDef : parseFileDefs) {
            parseFileDef.copy(copiedEquipmentDef);
        }

        /* EquipmentTouches */
        List<EquipmentTouchDef> equipmentTouchDefs = this.getEquipmentTouches();
        for (EquipmentTouchDef equipmentTouchDef : equipmentTouchDefs) {
            equipmentTouchDef.copy(copiedEquipmentDef);
        }

        /* DriverUsages */
        List<DriverUsageDef> driverUsageDefs = this.getDriverUsages();
        for (DriverUsageDef driverUsageDef : driverUsageDefs) {
            driverUsageDef.copy(copiedEquipmentDef);
        }

        /* Graphics */
        List<GraphicDef> graphicList = this.getGraphics();
        if (graphicList != null) {
            for (GraphicDef graphicDef : graphicList) {
                graphicDef.copy(copiedEquipmentDef, null, null);
            }
        }

        /* Logics */
        List<LogicDef> logicList = this.getLogics();
        if (logicList != null) {
            for (LogicDef logicDef : logicList) {
                logicDef.copy(copiedEquipmentDef, null, null);
            }
        }

        /* BACViewScreens */
        // Delete the screens the new equipment already has; the original's screens are copied below instead.
        List<BacviewScreenDef> defaultScreens = copiedEquipmentDef.getBacviewScreens();
        // getBacviewScreens on the copy queries the database, so this loop sees the screens the
        // new row got when it was created.
        for (BacviewScreenDef defaultScreenDef : defaultScreens) {
            defaultScreenDef.delete();
        }

        // Source screens come back in the mapper's sorted order and are copied in that order.
        List<BacviewScreenDef> screenList = this.getBacviewScreens();
        if (screenList != null) {
            for (BacviewScreenDef bacviewScreenDef : screenList) {
                bacviewScreenDef.copy(copiedEquipmentDef, true);
            }
        }

        /* BACviews */
        List<BacviewTextDef> bacviewTextDefs = this.getBacviews();
        for (BacviewTextDef bacviewTextDef : bacviewTextDefs) {
            bacviewTextDef.copy(locale, copiedEquipmentDef, null, null);
        }

        /* CCNProperties */
        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database, this);
        // At most one CCN properties record is looked up for this equipment; nothing is copied
        // when there is none.
        if (ccnPropertiesDef != null) {
            ccnPropertiesDef.copy(copiedEquipmentDef);
        }

        /* ICE Categories */
        List<ICECategoryDef> iceCategories = this.getICECategories();
        for (ICECategoryDef iceCategoryDef : iceCategories) {
            // Has to run before the link loop below, which looks up the copied ICEs by reference
            // name under the new equipment's ID.
            iceCategoryDef.copy(locale, copiedEquipmentDef, true);
        }

        /* Copy links between original ICEs */
        List<ICEDef> iceDefs = this.getICEs();
        for (ICEDef iceDef : iceDefs) {
            List<LinkDef> linkDefs = iceDef.getLinks();
            for (LinkDef linkDef : linkDefs) {
                // Get a copy of link from, and link to.
                ICEDef copiedLinkFromIce = ICEMapper.findICEByReferenceNameAndEquipmentID(database, iceDef.getReferenceName(), copiedEquipmentDef.getID());
                ICEDef copiedLinkToIce = ICEMapper.findICEByReferenceNameAndEquipmentID(database, linkDef.getLinkTo().getReferenceName(), copiedEquipmentDef.getID());

                // Save link from the new link from to link to
                linkDef.copy(copiedLinkFromIce, copiedLinkToIce);
            }
        }

        /* GlobalICEReferences */

        // Get list of global ICEReferences that match this equipment
        List<GlobalICEReferenceDef> globalICEReferenceDefs = GlobalICEReferenceMapper.findByEquipmentID(database, this.id);

        // Copy each global ICEReference to the copied equipment
        for (GlobalICEReferenceDef globalICEReferenceDef : globalICEReferenceDefs) {
            globalICEReferenceDef.copy(copiedEquipmentDef);
        }

        /* SelectionMapping */
        SelectionMappingDef selectionMapping = this.getSelectionMapping();
        // Skipped when the original has no selection mapping; otherwise its single mapping is
        // copied.
        if (selectionMapping != null) {
            selectionMapping.copy(copiedEquipmentDef);
        }

        /* LonMappings */
        List<LonMappingDef> lonMappingDefs = this.getLonMappings();
        for (LonMappingDef lonMappingDef : lonMappingDefs) {
            lonMappingDef.copy(copiedEquipmentDef);
        }

        // The returned object is the one createEquipment produced; its child lists are read from
        // the database when asked for.
        return copiedEquipmentDef;
    }

    @Override
    public void incrementVersion() {
        // Builds today's date string and writes it as the version straight to the equipment row by
        // id; this object's in-memory fields are not changed here.
        String version = getVersionForToday();
        EquipmentMapper.setVersion(database, id, version);
    }

    public static String getVersionForToday() {
        // The pattern gives eight digits of year, month and day, so every version stamped on the
        // same day is identical.
        return StringUtility.getCurrentDate("yyyyMMdd");
    }

    @Override
    public boolean isDeprecated() {
        // Always false for this implementation; no field backs it.
        return false;
    }

    @Override
    public List<GlobalICEReferenceDef> getGlobalICEReferences() {
        // Same lookup that copy() and delete() use, by this equipment's id.
        return GlobalICEReferenceMapper.findByEquipmentID(database, id);
    }

    @Override
    public void update(String referenceName, String majorVersion, String minorVersion, String displayName, Locale locale, long sortOrder, boolean showInSpec, boolean showInEngineering, String icon, boolean markedForZN, boolean publish, boolean publishChildren, boolean internationalize, boolean useUnitaryNaming, String restriction) {
        // The comparison must run before any setter below, because it compares the incoming values
        // with the current fields; once those are overwritten every check would match. Example: if
        // only the icon changes, the method returns true and the passed minorVersion is replaced
        // by today's date.
        if (shouldUpdateEquipmentVersion(referenceName, majorVersion, displayName, locale, icon, markedForZN, internationalize, useUnitaryNaming, restriction)) {
            this.setMinorVersion(EquipmentDefInstance.getVersionForToday());
        } else {
            this.setMinorVersion(minorVersion);
        }
        this.setReferenceName(referenceName);
        this.setMajorVersion(majorVersion);
        // Writes the display name to the resource table at once, before any save.
        this.setDisplayName(locale, displayName);
        this.setSortOrder(sortOrder);
        this.setShowInSpec(showInSpec);
        this.setShowInEngineering(showInEngineering);
        this.setIcon(icon);
        this.setMarkForZN(markedForZN);
        // Saves the row as it stands at this point, while internationalize, unitary naming and
        // restriction still hold their old values, and may cascade to ICE categories; the save
        // below then writes the rest.
        this.setPublish(publish, publishChildren);
        this.setInternationalize(internationalize);
        this.setUseUnitaryNaming(useUnitaryNaming);
        this.setRestriction(restriction);
        // Final save writes every field, including those set after setPublish; a DatabaseException
        // surfaces as a RuntimeException.
        this.save();
    }

    /**
     * Determine whether the minor version should be updated automatically. This is the case if any of the
     * compared fields differs from its current value, regardless of whether the user inputs a new minor
     * version manually.
     *
     * @param referenceName     the equipment reference name
     * @param majorVersion      the equipment major version
     * @param displayName       the equipment display name
     * @param locale            the locale of the display name
     * @param icon              the equipment icon
     * @param markedForZN       the marked for zn flag
     * @param internationalize  the internationalize flag
     * @param useUnitaryNaming  the use unitary naming flag
     * @param restriction       the restriction for the equipment
     * @return                  true if the minor version should be automatically updated and false if not
     */
    private boolean shouldUpdateEquipmentVersion(String referenceName, String majorVersion, String displayName,
                                          Locale locale, String icon, boolean markedForZN, boolean internationalize, boolean useUnitaryNaming, String restriction) {
        // The first checks call equals on the parameter, so referenceName, majorVersion and
        // displayName must be non-null or a NullPointerException is thrown. minorVersion,
        // sortOrder, showInSpec, showInEngineering and publish are not compared, so changing only
        // those keeps the caller's minor version.
        if (!referenceName.equals(this.getReferenceName())) {
            return true;
        }
        if (!majorVersion.equals(this.getMajorVersion())) {
            return true;
        }
        // Compared against the stored string for the same locale only, so a display name that
        // differs only in another locale does not count as a change.
        if (!displayName.equals(this.getDisplayName(locale))) {
            return true;
        }
        // Icon and restriction go through Objects.equals, so either side may be null, and two
        // nulls count as unchanged.
        if (!Objects.equals(icon, this.getIcon())) {
            return true;
        }
        if (markedForZN != this.isMarkedForZN()) {
            return true;
        }
        if (internationalize != this.isInternationalize()) {
            return true;
        }
        if (useUnitaryNaming != this.isUseUnitaryNaming()) {
            return true;
        }
        if (!Objects.equals(restriction, this.getRestriction())) {
            return true;
        }

        // Reached only when every compared field matches the current value.
        return false;
    }

    @Override
    public void save() {
        try {
            // A DatabaseException comes back to the caller as an unchecked RuntimeException that
            // wraps it.
            EquipmentMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete() {
        // Starts true and only ever flips to false; a child delete that reports false does not
        // stop the remaining deletes.
        boolean result = true;

        try {
            /* Related objects */
            /* ICE Categories and everything below them */
            for (ICECategoryDef iceCategoryDef : this.getICECategories()) {
                // A category that fails to delete marks the result false, and the loop still goes
                // on to the next category.
                if (!iceCategoryDef.delete()) {
                    result = false;
                }
            }

            /* Schematics */
            List<SchematicDef> schematicDefs = this.getSchematics();
            for (SchematicDef schematicDef : schematicDefs) {
                // The return values of schematic and BACview file deletes are not checked here, so
                // their outcome does not change the result.
                schematicDef.delete();
            }

            /* BacviewFiles */
            List<BacviewFileDef> bacviewFileDefs = this.getBacviewFiles();
            for (BacviewFileDef bacviewFileDef : bacviewFileDefs) {
                bacviewFileDef.delete();
            }

            /* Graphics */
            for (GraphicDef graphicDef : this.getGraphics()) {
                if (!graphicDef.delete()) {
                    result = false;
                }
            }

            /* Logics */
            for (LogicDef logicDef : this.getLogics()) {
                if (!logicDef.delete()) {
                    result = false;
                }
            }

            /* Attachments */
            List<AttachmentDef> attachments = this.getAttachments();
            for (AttachmentDef attachmentDef : attachments) {
                if (!attachmentDef.delete()) {
                    result = false;
                }
            }

            /* ParseFiles */
            List<ParseFileDef> parseFilesDefs = this.getParseFiles();
            for (ParseFileDef parseFileDef : parseFilesDefs) {
                if (!parseFileDef.delete()) {
                    result = false;
                }
            }

            /* EquipmentTouches */
            List<EquipmentTouchDef> equipmentTouchDefs = this.getEquipmentTouches();
            for (EquipmentTouchDef equipmentTouchDef : equipmentTouchDefs) {
                if (!equipmentTouchDef.delete()) {
                    result = false;
                }
            }

            /* DriverUsages */
            List<DriverUsageDef> driverUsageDefs = this.getDriverUsages();
            for (DriverUsageDef driverUsageDef : driverUsageDefs) {
                if (!driverUsageDef.delete()) {
                    result = false;
                }
            }

            /* CCNProperties */
            CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database, this);
            // Deleted only when a CCN properties record exists for this equipment.
            if (ccnPropertiesDef != null) {
                if (!ccnPropertiesDef.delete()) {
                    result = false;
                }
            }

            /* BacviewScreens */
            List<BacviewScreenDef> screens = this.getBacviewScreens();
            if (screens != null) {
                for (BacviewScreenDef bacviewScreenDef : screens) {
                    bacviewScreenDef.delete();
                }
            }

            /* SourceControl */
            List<SourceControlDef> sourceControlDefs = SourceControlMapper.findAllByParent(database, this.getID(), this.getDBTableName());
            // Source-control rows are found by parent id plus table name from getDBTableName
            // rather than by an equipment ID.
            for (SourceControlDef sourceControlDef : sourceControlDefs) {
                if (!sourceControlDef.delete()) {
                    result = false;
                }
            }

            /* GlobalICEReferences */
            List<GlobalICEReferenceDef> globalIceReferences = GlobalICEReferenceMapper.findByEquipmentID(database, this.id);
            for (GlobalICEReferenceDef globalIceReference : globalIceReferences) {
                globalIceReference.delete();
            }

            /* I18NKeyUsage */
            List<KeyUsageDef> keyUsageDefs = I18NKeyUsageMapper.findByEquipmentID(database, id);
            // Key usages are found by equipment id and removed without checking their return
            // value.
            for (KeyUsageDef keyUsageDef : keyUsageDefs) {
                keyUsageDef.delete();
            }

            /* Permissions */
            List<PermissionsDef> permissionsDefs = this.getAllPermissions();
            for (PermissionsDef permissionsDef : permissionsDefs) {
                permissionsDef.delete();
            }

            /* SelectionMapping */
            SelectionMappingDef selectionMapping = this.getSelectionMapping();
            if (selectionMapping != null) {
                selectionMapping.delete();
            }

            /* Lon Mappings */
            List<LonMappingDef> lonMappingDefs = this.getLonMappings();
            for (LonMappingDef lonMappingDef : lonMappingDefs) {
                lonMappingDef.delete();
            }

            /* Main object */
            EquipmentMapper.delete(database, id);

            /* Resource */
            ResourceMapper.delete(database, this.resourceID);
        } catch (Exception e) {
            // An exception stops the sequence where it happened: later children, the equipment row
            // and its resource stay in place, and false is returned.
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @Override
    public List<SchematicDef> getSchematics() {
        // Like the other list getters, this runs a query by id on each call, so the list reflects
        // the database at call time.
        return SchematicMapper.findByEquipmentID(database, id);
    }

    @Override
    public SchematicDef getSchematic(SchematicIdentifier identifier) {
        return SchematicMapper.findByEquipmentIDAndSchematicIdentifier(database, id, identifier);
    }

    @Override
    public List<BacviewFileDef> getBacviewFiles() {
        return BACViewFileMapper.findByEquipmentID(database, id);
    }

    @Override
    public BacviewFileDef getBacviewFile(BacviewFileIdentifier identifier) {
        List<BacviewFileDef> bacviewFileDefs = this.getBacviewFiles();
        for (BacviewFileDef bacviewFileDef: bacviewFileDefs) {
            // Identifiers are compared with ==, so a match needs the same instance the stored
            // definition returns; null comes back when nothing matches or the list is empty.
            if (bacviewFileDef.getIdentifier() == identifier) {
                return bacviewFileDef;
            }
        }
        return null;
    }

    @Override
    public List<EquipmentTouchDef> getEquipmentTouches() {
        return EquipmentTouchMapper.findByEquipmentID(database, id);
    }

    @Override
    public EquipmentTouchDef getEquipmentTouch(EquipmentTouchIdentifier identifier) {
        List<EquipmentTouchDef> equipmentTouchDefs = this.getEquipmentTouches();
        for (EquipmentTouchDef equipmentTouchDef: equipmentTouchDefs) {
            // Same reference comparison and null-on-miss behaviour as getBacviewFile.
            if (equipmentTouchDef.getIdentifier() == identifier) {
                return equipmentTouchDef;
            }
        }
        return null;
    }

    @Override
    public List<ICECategoryDef> getICECategories() {
        // Unfiltered list; setPublish, copy() and delete() all work from it.
        return ICECategoryMapper.findByEquipmentID(database, id);
    }

    @Override
    public List<ICECategoryDef> getICECategories(SalPreferences salPreferences) {
        // ADMIN gets every category, while ENGINEERING and SPEC get only the categories flagged
        // for that view; any other UI type returns null.
        switch (salPreferences.getUiType()) {
            case ADMIN:
                return ICECategoryMapper.findByEquipmentID(database, id);
            case ENGINEERING:
                return ICECategoryMapper.findByEquipmentIDAndShowInEngineering(database, id);
            case SPEC:
                return ICECategoryMapper.findByEquipmentIDAndShowInSpec(database, id);
            default:
                return null;
        }
    }

    @Override
    public List<AttachmentDef> getAttachments() {
        return AttachmentMapper.findByEquipment(database, id);
    }

    @Override
    public SelectionMappingDef getSelectionMapping() {
        return SelectionMappingMapper.findByEquipment(database, id);
    }

    @Override
    public PermissionsDef getPermissions(PermissionsFileType fileType) {
        // Returns the single entry for the given file type; delete() removes the full set from
        // getAllPermissions instead.
        return PermissionsMapper.findByEquipmentIDAndFileType(database, id, fileType);
    }

    @Override
    public List<PermissionsDef> getAllPermissions() {
        return PermissionsMapper.findByEquipmentID(database, id);
    }

    @Override
    public List<LonMappingDef> getLonMappings() {
        return LonMappingMapper.findByEquipment(database, id);
    }

    @Override
    public List<BacviewTextDef> getBacviews() {
        return BACViewTextMapper.findByEquipmentID(database, id);
    }

    @Override
    public List<BacviewScreenDef> getBacviewScreens() {
        // copy() and delete() both work from this sorted list.
        return BACViewScreenMapper.findByEquipmentIDSorted(database, id);
    }

    @Override
    public BacviewTextDef getBacview(BacviewScreenDef bacviewScreenDef) {
        // Looks up the text by this equipment's id together with the screen's ID, so
        // bacviewScreenDef must not be null.
        return BACViewTextMapper.findByEquipmentAndScreenID(database, this.id, bacviewScreenDef.getID());
    }

    @Override
    public List<ICEDef> getICEs() {
        return ICEMapper.findICEByEquipmentID(database, id);
    }

    @Override
    public List<ICEDef> getICEs(SalPreferences salPreferences) {
        // ICEs are collected category by category, in the order getICECategories returns them, and
        // each category filters with the same preferences.
        List<ICEDef> iceList = new ArrayList<>();
        List<ICECategoryDef> iceCategoryDefs = this.getICECategories(salPreferences);

        for (ICECategoryDef iceCategoryDef : iceCategoryDefs) {
            iceList.addAll(iceCategoryDef.getICE(salPreferences));
        }

        return iceList;
    }

    @Override
    public ICEDef getICE(String referenceName) {
        List<ICEDef> ices = this.getICEs();
        for (ICEDef iceDef : ices) {
            // Matching ignores case, so "Temp" and "TEMP" find the same ICE; the first match in
            // list order wins, and a null name scans the whole list and returns null.
            if (referenceName != null && referenceName.equalsIgnoreCase(iceDef.getReferenceName())) {
                return iceDef;
            }
        }

        return null;
    }

    @Override
    public List<OptionDef> getOptions() {
        return OptionMapper.findByEquipmentID(database, id);
    }

    @Override
    public List<GraphicDef> getGraphics() {
        return GraphicMapper.findAllByEquipmentID(database, id);
    }

    @Override
    public GraphicDef getGraphic(GraphicIdentifier identifier) {
        List<GraphicDef> graphicDefs = this.getGraphics();
        for (GraphicDef graphicDef: graphicDefs) {
            // Same reference comparison as getBacviewFile; null when nothing matches.
            if (graphicDef.getIdentifier() == identifier) {
                return graphicDef;
            }
        }
        return null;
    }

    @Override
    public List<LogicDef> getLogics() {
        return LogicMapper.findByEquipmentID(database, id);
    }

    @Override
    public LogicDef getLogic(LogicIdentifier identifier) {
        List<LogicDef> logicDefs = this.getLogics();
        for (LogicDef logicDef: logicDefs) {
            // Same reference comparison as getBacviewFile; null when nothing matches.
            if (logicDef.getIdentifier() == identifier) {
                return logicDef;
            }
        }
        return null;
    }

    @Override
    public List<ParseFileDef> getParseFiles() {
        return ParseFileMapper.findByEquipmentID(database, id);
    }

    @Override
    public ParseFileDef getParseFile(ParseFileIdentifier identifier) {
        List<ParseFileDef> parseFileDefs = this.getParseFiles();
        for (ParseFileDef parseFileDef: parseFileDefs) {
            // Same reference comparison as getBacviewFile; null when nothing matches.
            if (parseFileDef.getIdentifier() == identifier) {
                return parseFileDef;
            }
        }
        return null;
    }

    @Override
    public List<DriverUsageDef> getDriverUsages() {
        return DriverUsageMapper.findByEquipmentID(database, id);
    }

    @Override
    public boolean isUseUnitaryNaming() {
        return useUnitaryNaming;
    }

    @Override
    public void setUseUnitaryNaming(boolean useUnitaryNaming) {
        this.useUnitaryNaming = useUnitaryNaming;
    }

    @Override
    public String toString() {
        // Built from fields alone, with no database access; the display name lives in the resource
        // table, so only resourceID appears.
        return "id=" + id + " referenceName='" + referenceName + '\'' + " equipmentCategoryID=" + equipmentCategoryID + " resourceID=" + resourceID + " majorVersion='" + majorVersion + '\'' + " minorVersion='" + minorVersion + '\'' + " sortOrder=" + sortOrder + " showInSpec=" + showInSpec + " showInEngineering=" + showInEngineering + " icon='" + icon + '\'' + " markedForZN=" + markedForZN + " publish=" + publish + " internationalize=" + internationalize + " unitaryNaming=" + useUnitaryNaming + " restriction=" + restriction;
    }

    @Override
    public boolean equals(Object object) {
        // Accepts any EquipmentDef implementation and compares through its getters; a null
        // argument fails the instanceof check and gives false.
        if (!(object instanceof EquipmentDef)) {
            return false;
        }

        EquipmentDef otherObject = (EquipmentDef) object;
        // Display names are not compared, only resourceID; string fields go through
        // SALDefinitionUtility.areEqual, and primitives are compared with ==.
        return otherObject.getID() == this.id &&
               otherObject.getResourceID() == this.resourceID &&
               otherObject.getEquipmentCategoryID() == this.equipmentCategoryID &&
               otherObject.getSortOrder() == this.sortOrder &&
               otherObject.isShowInSpec() == this.showInSpec &&
               otherObject.isShowInEngineering() == this.showInEngineering &&
               otherObject.isPublish() == this.publish &&
               otherObject.isMarkedForZN() == this.markedForZN &&
               otherObject.isInternationalize() == this.internationalize &&
               otherObject.isUseUnitaryNaming() == this.useUnitaryNaming &&
               SALDefinitionUtility.areEqual(otherObject.getReferenceName(), this.referenceName) &&
               SALDefinitionUtility.areEqual(otherObject.getMajorVersion(), this.majorVersion) &&
               SALDefinitionUtility.areEqual(otherObject.getMinorVersion(), this.minorVersion) &&
               SALDefinitionUtility.areEqual(otherObject.getIcon(), this.icon) &&
               SALDefinitionUtility.areEqual(otherObject.getRestriction(), this.restriction);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which stays consistent with equals because objects that are equal
        // there always share the same id.
        return Long.hashCode(id);
    }


}
