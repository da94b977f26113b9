package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.types.PermissionsFileType;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

import java.util.List;
import java.util.Locale;

/**
 * Equipment definition from which its ICEs, options, graphics, logics, parse files, permissions
 * and the other lists below are reached. It is sortable and has a localized display name.
 */
public interface EquipmentDef extends CcnPropertiesDef.CCNPropertyContainer, Identifiable, Resourced, Sortable {
    String TABLE_NAME = "equipment";

    /**
     * This is a primitive long, so the ID is never null here, unlike the boxed IDs on GraphicDef
     * and LogicDef.
     */
    long getID();

    /**
     *  Returns the localized name of this equipment definition using the
     *  specified locale.
     *
     * @param locale optional locale used to look up this equipment's name.
     * @return the equipment name in the specified locale.
     */
    String getDisplayName(Locale locale);

    /**
     *  Sets the localized name of this equipment definition using the
     *  specified locale.
     *
     * @param locale optional locale used to look up this equipment's name.  Pass null to use system default.
     * @param name new equipment name for specified locale.
     */
    void setDisplayName(Locale locale, String name);
    void setResourceID(long resource);
    long getResourceID();
    String getDBTableName();

    /**
     * The new category, names, versions and unitary-naming flag are all passed in. The locale goes
     * with displayName.
     */
    EquipmentDef copy(Locale locale, EquipmentCategoryDef equipmentCategory, String displayName, String referenceName, String majorVer, String minorVer, boolean useUnitaryNaming);

    void setReferenceName(String name);

    String getReferenceName();


    void incrementVersion();

    /**
     * Versions are Strings, not numbers, so incrementVersion is the only method here that steps
     * them.
     */
    String getMajorVersion();

    void setMajorVersion(String majorVer);

    String getMinorVersion();

    void setMinorVersion(String minorVer);

    boolean isShowInSpec();

    void setShowInSpec(boolean showInSpec);

    boolean isShowInEngineering();

    void setShowInEngineering(boolean showInEngineering);

    /**
     * There is no setter for this flag in this interface. It can only be changed through update.
     */
    boolean isDeprecated();

    void setIcon(String icon);

    String getIcon();

    void setPublish(boolean publish);

    void setPublish(boolean publish, boolean update);

    boolean isPublish();

    boolean isInternationalize();

    void setInternationalize(boolean internationalize);

    void setMarkForZN(boolean markForZN);

    boolean isMarkedForZN();

    String getRestriction();

    void setRestriction(String restriction);

    List<GlobalICEReferenceDef> getGlobalICEReferences();

    /**
     * This method takes fifteen positional arguments, with runs of adjacent Strings and adjacent
     * booleans. Swapped values of the same type still compile, so keep the declared order. The
     * category is passed as its ID, not as an EquipmentCategoryDef, and this is the only place to
     * set deprecated.
     */
    void update(String displayName, String referenceName, String majorVersion, String minorVersion, Locale defaultLocale, long equipmentCategoryID, boolean showInSpec, boolean showInEngineering,
                String icon, boolean publish, boolean internationalize, boolean markForZN, boolean useUnitaryNaming, boolean deprecated, final String restriction);

    boolean delete();

    /**
     * Saves *ALL* relationships to the database for this Definition
     */
    void save();

    List<SchematicDef> getSchematics();

    SchematicDef getSchematic(final SchematicIdentifier schematicIdentifier);

    List<BacviewFileDef> getBacviewFiles();

    BacviewFileDef getBacviewFile(final BacviewFileIdentifier bacviewFileIdentifier);

    List<EquipmentTouchDef> getEquipmentTouches();

    EquipmentTouchDef getEquipmentTouch(final EquipmentTouchIdentifier equipmentTouchIdentifier);

    EquipmentCategoryDef getEquipmentCategory();

    String getEquipmentCategoryReferenceName();

    void setEquipmentCategory(EquipmentCategoryDef equipCategory);

    /**
     * The category can be set either as an object or by ID. A long ID here cannot be null.
     */
    void setEquipmentCategoryID(long equipmentCategoryID);

    long getEquipmentCategoryID();

    List<ICECategoryDef> getICECategories();

    /**
     * @param salPreferences - if null, all ICECategories will be returned; else only those that are listed as valid in the given preferences list will be returned
     * @return list of ICECategoryDef's
     */
    List<ICECategoryDef> getICECategories(final SalPreferences salPreferences);

    List<AttachmentDef> getAttachments();

    /**
     * @return returns SelectionMappingDef with restriction levels for CCN Properties (Equipment, Host, etc.); null if not previously set
     */
    SelectionMappingDef getSelectionMapping();

    List<LonMappingDef> getLonMappings();

    /**
     * Looks up permissions for a single file type. getAllPermissions returns every entry.
     */
    PermissionsDef getPermissions(final PermissionsFileType permissionsFileType);

    List<PermissionsDef> getAllPermissions();

    List<BacviewTextDef> getBacviews();

    List<BacviewScreenDef> getBacviewScreens();

    /**
     * gets the Text for the given BacviewScreenDef
     *
     * @param bacviewScreenDef - bacview_screen class
     * @return BacviewTextDef associated with given bacviewScreenDef
     */
    BacviewTextDef getBacview(final BacviewScreenDef bacviewScreenDef);

    List<ICEDef> getICEs();

    /**
     * @param salPreferences if null, the all ICEDef objects are returned; else only those that are listed as valid in the given preferences list are returned
     * @return list of ICEDef's
     */
    List<ICEDef> getICEs(final SalPreferences salPreferences);

    /**
     * The lookup is by reference name, not by display name.
     */
    ICEDef getICE(String iceReferenceName);

    List<OptionDef> getOptions();

    List<GraphicDef> getGraphics();

    GraphicDef getGraphic(final GraphicIdentifier graphicIdentifier);

    List<LogicDef> getLogics();

    LogicDef getLogic(final LogicIdentifier logicIdentifier);

    List<ParseFileDef> getParseFiles();

    ParseFileDef getParseFile(final ParseFileIdentifier parseFileIdentifier);

    List<DriverUsageDef> getDriverUsages();

    void setSortOrder(final long sortOrder);

    long getSortOrder();

    boolean isUseUnitaryNaming();

    void setUseUnitaryNaming(boolean useUnitaryNaming);
}
