/*
 * Builds Equipment objects in one of two ways: from database definition records, or from XML
 * definition elements. It then attaches drivers, permissions, selection mappings, file-type
 * identifiers, ICE categories and global ICEs, and for XML it also adds links and bacview text.
 * The database path starts in createEquipment, which returns early for "custom" types and checks
 * locale support; createEquipmentFromDB then fetches the EquipmentDef, and
 * populateEquipmentInstance fills the instance before categories and global ICEs are added. The
 * XML path, createEquipmentFromDefinition, reads attributes directly and builds each part from
 * child elements. Both paths call initialize on the equipment only after every category and ICE is
 * attached, and no method keeps state between calls.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.connection.DBConnection;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.connection.UnsupportedLocaleException;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.datastore.definitions.PermissionsDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.datastore.factory.database.DbICEFactory;
import com.callazo.salamander.foundation.datastore.factory.database.DbSelectionMappingFactory;
import com.callazo.salamander.foundation.datastore.factory.xml.XmlICEFactory;
import com.callazo.salamander.foundation.datastore.factory.xml.XmlSelectionMappingFactory;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.BacviewText;
import com.callazo.salamander.foundation.project.CustomEquipment;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.FilePermissions;
import com.callazo.salamander.foundation.project.FilePermissionsGroup;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.ICECategory;
import com.callazo.salamander.foundation.project.Link;
import com.callazo.salamander.foundation.project.SelectionMappingManager;
import com.callazo.salamander.foundation.project.xml.reader.EquipmentReader;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.foundation.types.PermissionsFileType;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Holds only static factory methods with no fields. It implements PDDConstants, so the constants
 * declared there can be used here without qualification.
 */
public class EquipmentFactory implements PDDConstants {
    /**
     * Creates an equipment for an explicit type and version. A type equal to "custom" in any
     * letter case returns a CustomEquipment before the locale is examined, so custom equipment is
     * produced even for a locale the library lacks. Any other type needs a supported locale and is
     * then loaded from the database. The type must be non-null because equalsIgnoreCase is called
     * on it. The result is null when no database definition matches the type and version.
     */
    public static Equipment createEquipment(final String type,
                                            final EquipmentVersionHandler versionHandler,
                                            final SalPreferences salPreferences,
                                            final DBConnection connection,
                                            final Locale locale) throws Exception {
        // First check: Is this a custom equipment? (not valid in db)
        if (type.equalsIgnoreCase("custom")) {
            // No connection, locale, version or preferences are passed to the CustomEquipment
            // created here.
            return new CustomEquipment();
        } else if (!connection.isLocaleSupported(locale)) {
            // Thrown before any database lookup, so an unsupported locale never leads to a partly
            // built equipment.
            throw new UnsupportedLocaleException("The locale \"" + locale.getDisplayName() + "\" is not supported by the current library.");
        }

        //Second attempt: Equipment@Database
        return createEquipmentFromDB(type, versionHandler, salPreferences, connection, locale);
    }

    /**
     * Factory method for an <code>Equipment</code>, taking in the type name rather than the definition.
     *
     * @param type        the <code>Equipment</code>'s type
     * @param salPreferences the <code>SalPreferences</code> for who this is compiled
     * @param connection  the current <code>DBConnection</code>
     */
    public static Equipment createEquipment(final String type,
                                            final SalPreferences salPreferences,
                                            final DBConnection connection,
                                            final Locale locale) throws Exception {
        // First check: Is this a custom equipment? (not valid in db)
        if (type.equalsIgnoreCase("custom")) {
            // The custom check happens here too, before the connection is asked for version
            // information, so no version lookup is made for "custom".
            return new CustomEquipment();
        }
        // The latest version the connection reports for this type is used; to load a specific
        // version, call the overload that takes an EquipmentVersionHandler.
        EquipmentVersionHandler versionHandler = connection.getLatestVersionInfo(type);
        return createEquipment(type, versionHandler, salPreferences, connection, locale);
    }

    /**
     * Factory method for an <code>Equipment</code>, using an <code>Element</code> to reproduce
     * an equipment and its contents.
     *
     * @param equipmentElement the equipment <code>Element</code>
     * @param salPreferences   the <code>SalPreferences</code> for who this is compiled
     * @param connection   the <code>DBConnection</code> object
     */
    public static Equipment createEquipment(Element equipmentElement,
                                            final SalPreferences salPreferences,
                                            final DBConnection connection,
                                            final Locale locale) throws Exception {
        // Rebuilds a saved equipment. The type attribute and the version stored on the element
        // select the library definition, and EquipmentReader then copies the element's saved
        // contents onto that instance.
        String type = equipmentElement.attributeValue("type");
        EquipmentVersionHandler versionHandler = Dom4JUtility.getVersionFromPddElement(equipmentElement);
        // Any exception from the locale check or the database lookup propagates before the reader
        // is created.
        Equipment equipmentInstance = createEquipment(type, versionHandler, salPreferences, connection, locale);
        EquipmentReader reader = new EquipmentReader(equipmentElement, equipmentInstance);
        reader.execute();
        return equipmentInstance;
    }

    /**
     * Looks up the EquipmentDef by reference name plus major and minor version; when none is
     * found, nothing is built and null is returned. Otherwise the steps run in a fixed order:
     * basic properties and type lists first, then ICE categories with their ICEs, then global
     * ICEs, and initialize last.
     */
    private static Equipment createEquipmentFromDB(final String type,
                                                   EquipmentVersionHandler versionHandler,
                                                   final SalPreferences salPreferences,
                                                   final DBConnection connection,
                                                   final Locale locale) throws Exception {
        Equipment equipmentInstance = null;
        SALCrossDatabase salCrossDatabase = connection.getSalCrossDatabase();
        // Both version parts are passed to the lookup. For example, a handler reporting major 2
        // and minor 3 asks for the definition stored under those two numbers.
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(salCrossDatabase, type, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        if (equipmentDef != null) {
            equipmentInstance = populateEquipmentInstance(equipmentDef, locale, connection);
            createIceCategories(equipmentDef, equipmentInstance, salPreferences);
            createGlobalIce(equipmentDef.getGlobalICEReferences(), equipmentInstance, salPreferences);
            // Runs only after categories and global ICEs are attached, the same order the XML path
            // uses.
            equipmentInstance.initialize();
        }
        return equipmentInstance;
    }

    /**
     * Copies the definition's scalar properties, drivers, permissions, selection mappings and
     * seven identifier lists onto a new Equipment; categories and ICEs are left to the caller.
     * Every definition list read by a for-each loop here must be non-null, since iterating null
     * throws NullPointerException. Only the driver usage list is checked for null.
     */
    private static Equipment populateEquipmentInstance(final EquipmentDef equipmentDef,
                                                       final Locale locale,
                                                       final DBConnection connection) {
        // The version string is built from the definition's own major and minor fields, not from
        // the handler used for the lookup.
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentDef.getMajorVersion(), equipmentDef.getMinorVersion());
        // The display name is always taken in English.
        Equipment equipmentInstance = new Equipment(equipmentDef.getDisplayName(Locale.ENGLISH),
                                                    equipmentDef.getReferenceName(),
                                                    versionHandler.getFullVersion());
        equipmentInstance.setConnection(connection);
        equipmentInstance.setSortOrder(equipmentDef.getSortOrder());
        equipmentInstance.setMarkedForZN(equipmentDef.isMarkedForZN());
        equipmentInstance.setUseUnitaryNaming(equipmentDef.isUseUnitaryNaming());
        equipmentInstance.setEquipmentCategoryReferenceName(equipmentDef.getEquipmentCategoryReferenceName());
        equipmentInstance.setIcon(equipmentDef.getIcon());
        equipmentInstance.setRestriction(equipmentDef.getRestriction());
        equipmentInstance.setInternationalized(equipmentDef.isInternationalize());
        // The requested locale is stored as given, while the display name passed to the
        // constructor stays English.
        equipmentInstance.setLocale(locale);
        // The SAL identifier comes from the connection, so equipment built through different
        // connections can carry different values.
        equipmentInstance.setSalID(connection.getSal());

        List<DriverUsageDef> driverUsageDefs = equipmentDef.getDriverUsages();
        // hasDriver is true only for a non-null, non-empty usage list. An empty list leaves it
        // false but still sets an empty list of valid names below.
        equipmentInstance.setHasDriver((driverUsageDefs != null && driverUsageDefs.size() > 0));
        if (driverUsageDefs != null) {
            List<String> validDriverNames = new ArrayList<String>();
            for(DriverUsageDef driverUsageDef: driverUsageDefs) {
                DriverDef driverDef = driverUsageDef.getDriverDef();
                validDriverNames.add(driverDef.getName());
                //If this is the default driver, select it
                if (driverUsageDef.isDefault()) {
                    // If several usages are marked default, the last one in list order wins; if
                    // none is marked, no selected driver is set. Unlike the XML path, a lone
                    // driver is not selected unless it is flagged default.
                    equipmentInstance.setSelectedDriverName(driverDef.getName());
                }
            }
            // Driver names are kept in usage order, and repeated names are kept as they appear.
            equipmentInstance.setValidDriverNames(validDriverNames);
        }

        // Unlike the XML path, a permissions group is always set here; it is empty when the
        // definition lists no permissions.
        createPermissionsFromDB(equipmentDef, equipmentInstance);
        // A selection mapping manager is always set on this path, built by
        // DbSelectionMappingFactory from the whole definition.
        createSelectionMappingManagerFromDB(equipmentDef, equipmentInstance);

        // logics
        List<LogicIdentifier> logicIdentifiers = new ArrayList<LogicIdentifier>();
        // Each of the seven identifier lists below follows the same pattern: collect identifiers
        // in definition order, then hand them to the equipment in a single add call.
        List<LogicDef> logicDefs = equipmentDef.getLogics();
        for(LogicDef logicDef: logicDefs) {
            logicIdentifiers.add(logicDef.getIdentifier());
        }
        equipmentInstance.addLogicTypes(logicIdentifiers);

        // graphics
        List<GraphicIdentifier> graphicIdentifiers = new ArrayList<GraphicIdentifier>();
        List<GraphicDef> graphicDefs = equipmentDef.getGraphics();
        for(GraphicDef graphicDef: graphicDefs) {
            graphicIdentifiers.add(graphicDef.getIdentifier());
        }
        equipmentInstance.addGraphicTypes(graphicIdentifiers);

        // bacview text
        List<BacviewIdentifier> bacviewIdentifiers = new ArrayList<BacviewIdentifier>();
        // On this path bacview types come from the definition's bacview text entries. The XML path
        // adds them inside createBacviewsFromDefinition, together with the bacview text itself.
        List<BacviewTextDef> bacviewTextDefs = equipmentDef.getBacviews();
        for(BacviewTextDef bacviewTextDef: bacviewTextDefs) {
            bacviewIdentifiers.add(bacviewTextDef.getIdentifier());
        }
        equipmentInstance.addBacviewTypes(bacviewIdentifiers);

        // bacview files
        List<BacviewFileIdentifier> bacviewFileIdentifiers = new ArrayList<BacviewFileIdentifier>();
        List<BacviewFileDef> bacviewFileDefs = equipmentDef.getBacviewFiles();
        for(BacviewFileDef bacviewFileDef: bacviewFileDefs) {
            bacviewFileIdentifiers.add(bacviewFileDef.getIdentifier());
        }
        equipmentInstance.addBacviewFileTypes(bacviewFileIdentifiers);

        // equipment touches
        List<EquipmentTouchIdentifier> equipmentTouchIdentifiers = new ArrayList<EquipmentTouchIdentifier>();
        List<EquipmentTouchDef> equipmentTouchDefs = equipmentDef.getEquipmentTouches();
        for(EquipmentTouchDef equipmentTouchDef: equipmentTouchDefs) {
            equipmentTouchIdentifiers.add(equipmentTouchDef.getIdentifier());
        }
        equipmentInstance.addEquipmentTouchTypes(equipmentTouchIdentifiers);

        // schematics
        List<SchematicIdentifier> schematicIdentifiers = new ArrayList<SchematicIdentifier>();
        List<SchematicDef> schematicDefs = equipmentDef.getSchematics();
        for(SchematicDef schematicDef: schematicDefs) {
            schematicIdentifiers.add(schematicDef.getIdentifier());
        }
        equipmentInstance.addSchematicTypes(schematicIdentifiers);

        // parse files
        List<ParseFileIdentifier> parseFileIdentifiers = new ArrayList<ParseFileIdentifier>();
        List<ParseFileDef> parseFileDefs = equipmentDef.getParseFiles();
        for(ParseFileDef parseFileDef: parseFileDefs) {
            parseFileIdentifiers.add(parseFileDef.getIdentifier());
        }
        equipmentInstance.addParseFileTypes(parseFileIdentifiers);

        return equipmentInstance;
    }

    /**
     * Generate <code>FilePermissions</code> from <code>EquipmentDef</code>.
     *
     * @param equipmentDef the <code>equipmentDef</code>
     * @param equipmentInstance  the current <code>Equipment</code> instance
     */
    private static void createPermissionsFromDB(final EquipmentDef equipmentDef,
                                                final Equipment equipmentInstance){
        // Each PermissionsDef becomes one FilePermissions entry carrying its file type and four
        // flags: upload, download, view logic and edit. Entries are added in definition order,
        // with no check for repeated file types.
        FilePermissionsGroup permissionsGroup = new FilePermissionsGroup();
        List<PermissionsDef> permissionsDefs = equipmentDef.getAllPermissions();
        for(PermissionsDef permissionsDef: permissionsDefs) {
            permissionsGroup.addPermissions(new FilePermissions(permissionsDef.getFileType(),
                                                                permissionsDef.isPermitUpload(),
                                                                permissionsDef.isPermitDownload(),
                                                                permissionsDef.isPermitViewLogic(),
                                                                permissionsDef.isPermitEdit()));
        }
        equipmentInstance.setPermissionsGroup(permissionsGroup);
    }

    /**
     * Generate <code>SelectionMappingManager</code> from <code>EquipmentDef</code>.
     *
     * @param equipmentDef the <code>equipmentDef</code>
     * @param equipmentInstance  the current <code>Equipment</code> instance
     */
    private static void createSelectionMappingManagerFromDB(final EquipmentDef equipmentDef,
                                                             final Equipment equipmentInstance) {
        // Whatever the factory returns for this definition is set on the equipment, with no null
        // check here.
        SelectionMappingManager selectionMappingManager = DbSelectionMappingFactory.createSelectionMappingManager(equipmentDef);
        equipmentInstance.setSelectionMappingManager(selectionMappingManager);
    }

    /**
     * Generate the <code>ICECategory</code>s and their <code>ICE</code>s from <code>EquipmentDef</code>.
     *
     * @param equipmentDef the <code>EquipmentDef</code>
     * @param equipmentInstance  the <code>Equipment</code> instance
     */
    private static void createIceCategories(final EquipmentDef equipmentDef,
                                            final Equipment equipmentInstance,
                                            final SalPreferences salPreferences)
                                            throws Exception {
        // The preferences are passed to the definition when asking for categories and again for
        // each category's ICEs. Unlike the XML path, this method applies no UI-type filtering of
        // its own.
        List<ICECategoryDef> iceCategories = equipmentDef.getICECategories(salPreferences);
        for (ICECategoryDef iceCategoryDef: iceCategories) {
            // The English display name serves both as the shown name and as the source of the
            // reference name, so a category's reference name is the same whatever locale the
            // equipment uses.
            String displayName = iceCategoryDef.getDisplayName(Locale.ENGLISH);
            String referenceName = generateIceCategoryReferenceName(displayName);
            boolean isMultiSelect = iceCategoryDef.isMultiSelect();
            boolean isUseInCtrlSpecBuilder = iceCategoryDef.isShowInSpec();
            boolean isUseInEngineering = iceCategoryDef.isShowInEngineering();

            // The category is added to the equipment before its ICEs are built, because each ICE
            // is created with the returned category instance as its parent.
            ICECategory iceCategoryInstance = equipmentInstance.addIceCategory(referenceName,
                                                                               displayName,
                                                                               isMultiSelect,
                                                                               isUseInCtrlSpecBuilder,
                                                                               isUseInEngineering);
            List<ICEDef> iceDefs = iceCategoryDef.getICE(salPreferences);
            createIce(iceDefs, iceCategoryInstance, salPreferences);
        }
    }

    /**
     * Generate one or more <code>ICE</code>s from <code>ICEDef</code>s.
     *
     * @param iceDefs the <code>ICEDef</code>s
     * @param iceCategoryInstance  the <code>ICECategory</code> instance
     */
    private static void createIce(List<ICEDef> iceDefs, ICECategory iceCategoryInstance, SalPreferences salPreferences) throws Exception {
        // Each definition is handed to DbICEFactory with the category as parent, in list order; no
        // return value is used here.
        for (ICEDef iceDef: iceDefs) {
            DbICEFactory.createICE(iceDef, iceCategoryInstance, salPreferences);
        }
    }

    /**
     * Generate the global <code>ICE</code>s from <code>GlobalICEReferenceDef</code>s.
     *
     * @param globalIceReferenceDefs the  list of globalICE references
     * @param equipmentInstance  the <code>Equipment</code> instance
     * @param salPreferences       the <code>SalPreferences</code>
     */
    private static void createGlobalIce(List<GlobalICEReferenceDef> globalIceReferenceDefs,
                                        final Equipment equipmentInstance,
                                        final SalPreferences salPreferences){
        // Each reference is resolved to its ICEDef, built with the equipment itself as parent, and
        // registered as a valid global ICE, in reference order. The reference list must be
        // non-null.
        for(GlobalICEReferenceDef globalIceReferenceDef: globalIceReferenceDefs) {
            ICEDef globalIceDef = globalIceReferenceDef.getICEDef();
            ICE ice = DbICEFactory.createICE(globalIceDef, equipmentInstance, salPreferences);
            equipmentInstance.addValidGlobalICE(ice);
        }
    }

    /**
     * Builds an equipment from an XML definition element without reading its contents from the
     * database. A null locale skips the support check and later falls back to the connection's
     * default locale; a null element returns null. Attributes read with Boolean.valueOf are true
     * only for the text "true" in any case, so a missing attribute means false. Links are created
     * only after all category and global ICEs exist, and initialize runs last.
     */
    public static Equipment createEquipmentFromDefinition(final Element equipmentDefXML,
                                                          final SalConnection connection,
                                                          final SalPreferences salPreferences,
                                                          final Locale locale) throws Exception {
        Equipment equipmentInstance = null;
        // Only a non-null locale is checked. The check runs before the element is read, so nothing
        // is built for an unsupported locale.
        if ((locale != null) && !connection.isLocaleSupported(locale)) {
            throw new UnsupportedLocaleException("The locale \"" + locale.getDisplayName() + "\" is not supported by the current library.");
        }
        if (equipmentDefXML != null) {
            String displayName = equipmentDefXML.attributeValue("display_name");
            String type = equipmentDefXML.attributeValue("reference_name");
            String equipmentCategory = equipmentDefXML.attributeValue("equipment_category");
            boolean showInSpec = Boolean.valueOf(equipmentDefXML.attributeValue("show_in_spec"));
            boolean showInEngineering = Boolean.valueOf(equipmentDefXML.attributeValue("show_in_engineering"));
            boolean markedForZN = Boolean.valueOf(equipmentDefXML.attributeValue("mark_for_zn"));
            boolean useUnitaryNaming = Boolean.valueOf(equipmentDefXML.attributeValue("use_unitary_naming"));
            String sortOrder = equipmentDefXML.attributeValue("sort_order");
            String icon = equipmentDefXML.attributeValue("icon");
            // Only restriction gets an empty-string default; the other string attributes stay null
            // when they are absent.
            String restriction = equipmentDefXML.attributeValue("restriction", "");
            boolean isInternationalized = Boolean.valueOf(equipmentDefXML.attributeValue("is_internationalized"));
            // Build the version from the major and minor versions.
            EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentDefXML.attributeValue("major_version", ""),
                                                                                 equipmentDefXML.attributeValue("version"));
            // major_version defaults to an empty string when missing, while version has no default
            // and is passed as null if absent.
            String version = versionHandler.getFullVersion();

            equipmentInstance = new Equipment(displayName, type, version);
            equipmentInstance.setConnection(connection);
            // Every equipment built this way gets the unique reference name "equipment"; the
            // database path does not set one.
            equipmentInstance.setUniqueReferenceName("equipment");
            equipmentInstance.setEquipmentCategoryReferenceName(equipmentCategory);
            // sort_order is required and must be a decimal long. Long.parseLong throws
            // NumberFormatException for a missing attribute or for text such as "1.5".
            equipmentInstance.setSortOrder(Long.parseLong(sortOrder));
            // Only this path sets the spec and engineering flags on the equipment;
            // populateEquipmentInstance does not call these setters.
            equipmentInstance.setUseInCtrlSpecBuilder(showInSpec);
            equipmentInstance.setUseInEngineering(showInEngineering);
            equipmentInstance.setMarkedForZN(markedForZN);
            equipmentInstance.setUseUnitaryNaming(useUnitaryNaming);
            equipmentInstance.setIcon(icon);
            equipmentInstance.setRestriction(restriction);
            equipmentInstance.setInternationalized(isInternationalized);
            equipmentInstance.setSalID(connection.getSal());

            // permissions restriction, if applicable
            createPermissionsFromDefinition(equipmentDefXML, equipmentInstance);

            // selection mappings
            createSelectionMappingManagerFromDefinition(equipmentDefXML, equipmentInstance);

            // descendant::driver matches driver elements at any depth below the equipment element,
            // not only its direct children.
            @SuppressWarnings("unchecked")
            List<Element> driverElements = equipmentDefXML.selectNodes("descendant::driver");
            // A driver is selected as default when
            // A) The driver element has an is_default attribute set to true
            // B) There is only one driver
            equipmentInstance.setHasDriver((driverElements != null && driverElements.size() > 0));
            if (driverElements != null) {
                List<String> validDriverNames = new ArrayList<String>();
                for (Element driverElement : driverElements) {
                    validDriverNames.add(driverElement.attributeValue("name"));
                    // A lone driver is selected even without is_default. With several drivers,
                    // each one flagged true overwrites the previous choice, so the last flagged
                    // driver in document order wins, and none flagged leaves no selection.
                    // Example: drivers A with is_default="false" and B with no attribute give no
                    // selection, but A on its own is selected.
                    if (Boolean.parseBoolean(driverElement.attributeValue("is_default")) || driverElements.size() == 1) {
                        equipmentInstance.setSelectedDriverName(driverElement.attributeValue("name"));
                    }
                }
                equipmentInstance.setValidDriverNames(validDriverNames);
            }


            // set the locale for the equipment, falling back to the connection's default locale
            if (locale != null) {
                equipmentInstance.setLocale(locale);
            } else {
                // The connection's default locale replaces a null argument, so the equipment still
                // receives a locale.
                equipmentInstance.setLocale(connection.getConnectionInfo().getDefaultLocale());
            }

            // Each container element is optional. When one is absent, its add call is skipped
            // entirely instead of being given an empty list.
            Element logicsElement = equipmentDefXML.element("logics");
            if(logicsElement != null) {
                equipmentInstance.addLogicTypes(getLogicTypes(logicsElement));
            }
            Element graphicsElement = equipmentDefXML.element("graphics");
            if(graphicsElement != null) {
                equipmentInstance.addGraphicTypes(getGraphicTypes(graphicsElement));
            }
            Element bacviewFilesElement = equipmentDefXML.element("bacview_files");
            if(bacviewFilesElement != null) {
                equipmentInstance.addBacviewFileTypes(getBacviewFileTypes(bacviewFilesElement));
            }
            Element equipmentTouchesElement = equipmentDefXML.element("equipment_touches");
            if(equipmentTouchesElement != null) {
                equipmentInstance.addEquipmentTouchTypes(getEquipmentTouchTypes(equipmentTouchesElement));
            }
            Element schematicsElement = equipmentDefXML.element("schematics");
            if(schematicsElement != null) {
                equipmentInstance.addSchematicTypes(getSchematicTypes(schematicsElement));
            }
            Element parseFilesElement = equipmentDefXML.element("parse_files");
            if(parseFilesElement != null) {
                equipmentInstance.addParseFileTypes(getParseFileTypes(parseFilesElement));
            }

            // Bacview text and bacview types are both handled in this call, after the other
            // identifier lists have been added.
            createBacviewsFromDefinition(equipmentDefXML, equipmentInstance);

            // Now add the categories
            createIceCategoriesFromDefinition(equipmentDefXML, equipmentInstance, salPreferences);

            // Global ICEs
            createGlobalIcesFromDefinition(equipmentDefXML, equipmentInstance, salPreferences);

            // create links
            createLinksFromDefinition(equipmentDefXML, equipmentInstance);

            // Now that the categories and ices are added, initialize
            equipmentInstance.initialize();
        }
        // Null only when equipmentDefXML was null; every other failure surfaces as an exception.
        return equipmentInstance;
    }

    /**
     * Reads the logic children of logics. Identifiers rejected by isIdentifierSupported are
     * dropped silently, so valueOf only sees names that were accepted. The other get*Types methods
     * follow the same pattern for their own element and identifier types.
     */
    private static List<LogicIdentifier> getLogicTypes(Element logicsElement) {
        List<LogicIdentifier> logicIdentifiers = new ArrayList<LogicIdentifier>();
        @SuppressWarnings("unchecked")
        List<Element> logicElements = logicsElement.elements("logic");
        if (logicElements != null) {
            for (Element logicElement : logicElements) {
                String identifierAsString = logicElement.attributeValue("identifier");
                if(LogicIdentifier.isIdentifierSupported(identifierAsString)) {
                    logicIdentifiers.add(LogicIdentifier.valueOf(logicElement.attributeValue("identifier")));
                }
            }
        }
        return logicIdentifiers;
    }

    /**
     * Supported graphic identifiers are kept in document order, and duplicates are passed on as
     * they appear.
     */
    private static List<GraphicIdentifier> getGraphicTypes(Element graphicsElement) {
        List<GraphicIdentifier> graphicIdentifiers = new ArrayList<GraphicIdentifier>();
        @SuppressWarnings("unchecked")
        List<Element> graphicElements = graphicsElement.elements("graphic");
        if (graphicElements != null) {
            for (Element graphicElement : graphicElements) {
                String identifierAsString = graphicElement.attributeValue("identifier");
                if(GraphicIdentifier.isIdentifierSupported(identifierAsString)) {
                    graphicIdentifiers.add(GraphicIdentifier.valueOf(graphicElement.attributeValue("identifier")));
                }
            }
        }
        return graphicIdentifiers;
    }

    /**
     * Reads bacview_file children; an unsupported or missing identifier simply leaves that entry
     * out.
     */
    private static List<BacviewFileIdentifier> getBacviewFileTypes(Element bacviewFilesElement) {
        List<BacviewFileIdentifier> bacviewFileIdentifiers = new ArrayList<BacviewFileIdentifier>();
        @SuppressWarnings("unchecked")
        List<Element> bacviewFileElements = bacviewFilesElement.elements("bacview_file");
        if (bacviewFileElements != null) {
            for (Element bacviewFileElement : bacviewFileElements) {
                String identifierAsString = bacviewFileElement.attributeValue("identifier");
                if(BacviewFileIdentifier.isIdentifierSupported(identifierAsString)) {
                    bacviewFileIdentifiers.add(BacviewFileIdentifier.valueOf(bacviewFileElement.attributeValue("identifier")));
                }
            }
        }
        return bacviewFileIdentifiers;
    }

    /**
     * Reads equipment_touch children in document order, skipping unsupported identifiers.
     */
    private static List<EquipmentTouchIdentifier> getEquipmentTouchTypes(Element equipmentTouchesElement) {
        List<EquipmentTouchIdentifier> equipmentTouchIdentifiers = new ArrayList<EquipmentTouchIdentifier>();
        @SuppressWarnings("unchecked")
        List<Element> equipmentTouchElements = equipmentTouchesElement.elements("equipment_touch");
        if (equipmentTouchElements != null) {
            for (Element equipmentTouchElement : equipmentTouchElements) {
                String identifierAsString = equipmentTouchElement.attributeValue("identifier");
                if(EquipmentTouchIdentifier.isIdentifierSupported(identifierAsString)) {
                    equipmentTouchIdentifiers.add(EquipmentTouchIdentifier.valueOf(equipmentTouchElement.attributeValue("identifier")));
                }
            }
        }
        return equipmentTouchIdentifiers;
    }

    /**
     * Called only from createBacviewsFromDefinition. It collects every supported bacview
     * identifier, including the base entries that also produce BacviewText there.
     */
    private static List<BacviewIdentifier> getBacviewTypes(Element bacviewsElement) {
        List<BacviewIdentifier> bacviewIdentifiers = new ArrayList<BacviewIdentifier>();
        @SuppressWarnings("unchecked")
        List<Element> bacviewElements = bacviewsElement.elements("bacview");
        if (bacviewElements != null) {
            for (Element bacviewElement : bacviewElements) {
                String identifierAsString = bacviewElement.attributeValue("identifier");
                if(BacviewIdentifier.isIdentifierSupported(identifierAsString)) {
                    bacviewIdentifiers.add(BacviewIdentifier.valueOf(bacviewElement.attributeValue("identifier")));
                }
            }
        }
        return bacviewIdentifiers;
    }

    /**
     * Reads schematic children; a schematics element with none yields an empty list, which is
     * still added.
     */
    private static List<SchematicIdentifier> getSchematicTypes(Element schematicsElement) {
        List<SchematicIdentifier> schematicIdentifiers = new ArrayList<SchematicIdentifier>();
        @SuppressWarnings("unchecked")
        List<Element> schematicElements = schematicsElement.elements("schematic");
        if (schematicElements != null) {
            for (Element schematicElement : schematicElements) {
                String identifierAsString = schematicElement.attributeValue("identifier");
                if(SchematicIdentifier.isIdentifierSupported(identifierAsString)) {
                    schematicIdentifiers.add(SchematicIdentifier.valueOf(schematicElement.attributeValue("identifier")));
                }
            }
        }
        return schematicIdentifiers;
    }

    /**
     * Reads parse_file children in document order, skipping unsupported identifiers.
     */
    private static List<ParseFileIdentifier> getParseFileTypes(Element parseFilesElement) {
        List<ParseFileIdentifier> parseFileIdentifiers = new ArrayList<ParseFileIdentifier>();
        @SuppressWarnings("unchecked")
        List<Element> parseFileElements = parseFilesElement.elements("parse_file");
        if (parseFileElements != null) {
            for (Element parseFileElement : parseFileElements) {
                String identifierAsString = parseFileElement.attributeValue("identifier");
                if(ParseFileIdentifier.isIdentifierSupported(identifierAsString)) {
                    parseFileIdentifiers.add(ParseFileIdentifier.valueOf(parseFileElement.attributeValue("identifier")));
                }
            }
        }
        return parseFileIdentifiers;
    }

    /**
     * Generate <code>ICECategory</code>s from the definition.
     *
     * @param equipmentDefXML the <code>EquipmentDef</code> element
     * @param equipmentInstance the <code>Equipment</code> to use
     */
    private static void createIceCategoriesFromDefinition(final Element equipmentDefXML,
                                                          final Equipment equipmentInstance,
                                                          final SalPreferences salPreferences) {
        // elementIterator("ice_category") visits only direct children of the equipment element,
        // unlike the descendant searches used for drivers and links.
        Iterator iterator = equipmentDefXML.elementIterator("ice_category");
        while(iterator.hasNext()){
            Element iceCategoryElement = (Element) iterator.next();
            String displayName = iceCategoryElement.attributeValue("display_name");
            String referenceName = generateIceCategoryReferenceName(displayName);
            // These three flags are read through StringUtility.stringToBoolean, whereas the
            // equipment-level flags use Boolean.valueOf.
            boolean isMultiSelect = StringUtility.stringToBoolean(iceCategoryElement.attributeValue("is_multiselect"));
            boolean showInSpec = StringUtility.stringToBoolean(iceCategoryElement.attributeValue("show_in_spec"));
            boolean showInEngineering = StringUtility.stringToBoolean(iceCategoryElement.attributeValue("show_in_engineering"));
            // Unless the equipment is generic, only add categories shown in the current UI type
            boolean addIceCategory = true;
            // Outside generic equipment, ADMIN keeps every category, ENGINEERING keeps only
            // categories with show_in_engineering, and SPEC keeps only those with show_in_spec.
            // Any other UI type keeps every category because addIceCategory starts true. Example:
            // a category with show_in_spec true and show_in_engineering false is kept for SPEC but
            // skipped, along with all its ICEs, for ENGINEERING.
            if(!equipmentInstance.isGeneric()){
                switch(salPreferences.getUiType()) {
                    case ADMIN:
                        addIceCategory = true;
                        break;
                    case ENGINEERING:
                        addIceCategory = showInEngineering;
                        break;
                    case SPEC:
                        addIceCategory = showInSpec;
                        break;
                    default:
                        break;
                }
            }
            if(addIceCategory) {
                // A skipped category never reaches the equipment, so links declared under its ICEs
                // are later ignored because their source ICE cannot be found.
                ICECategory iceCategoryInstance = equipmentInstance.addIceCategory(referenceName,
                                                                                   displayName,
                                                                                   isMultiSelect,
                                                                                   showInSpec,
                                                                                   showInEngineering);
                @SuppressWarnings("unchecked")
                List<Element> iceElements = iceCategoryElement.elements("ice");
                createIceFromDefinition(iceElements, iceCategoryInstance, salPreferences);
            }
        }
    }

    /**
     * Generate <code>ICE</code>s from the definition.
     *
     * @param iceElements the list of Ice Xml elements
     * @param parentInstance the parent <code>ICECategory</code> instance or if a GLOBAL ICE,
     * the <code>Equipment</code> instance
     */
    private static void createIceFromDefinition(final List<Element> iceElements,
                                                final Object parentInstance,
                                                final SalPreferences salPreferences) {
        // XmlICEFactory receives the parent unchanged. Only when that parent is an Equipment is
        // the ICE also added to the valid global list, so ICEs under a category are not registered
        // there.
        for(Element iceElement: iceElements) {
            ICE ice = XmlICEFactory.createICE(iceElement, parentInstance, salPreferences);
            if(parentInstance instanceof Equipment){
                ((Equipment)parentInstance).addValidGlobalICE(ice);
            }
        }
    }

    /**
     * Generate global <code>ICE</code>s of an <code>Equipment</code> @ loading.
     *
     * @param equipmentDefElement the <code>Element</code>
     * @param equipmentInstance the <code>Equipment<code/> equipment instance
     * @param salPreferences the <code>SalPreferences<code/>
     */
    private static void createGlobalIcesFromDefinition(final Element equipmentDefElement,
                                                       final Equipment equipmentInstance,
                                                       final SalPreferences salPreferences){
        // global ice references
        Element globalICERefsElement = equipmentDefElement.element("global_ice_references");
        // The global_ice_references element is optional, and only its direct ice children are
        // read, with the equipment passed as their parent.
        if(globalICERefsElement != null) {
            @SuppressWarnings("unchecked")
            List<Element> globalIceElements = globalICERefsElement.elements("ice");
            createIceFromDefinition(globalIceElements, equipmentInstance, salPreferences);
        }
    }

    /**
     * Generate <code>Link</code>s from the definition.
     *
     *<BR>
     * This method should be called when all ICEs have been created.
     * @param equipmentElement the equipment definition element
     */
    private static void createLinksFromDefinition(final Element equipmentElement, final Equipment equipmentInstance) {
        // Must run after all ICEs exist, because each source ICE is looked up on the equipment by
        // reference name. Any exception is caught and printed, so a failure stops the remaining
        // links but equipment creation still continues to initialize.
        try{
            String xpathExpression = "descendant::links";
            @SuppressWarnings("unchecked")
            List<Element> linksList = equipmentElement.selectNodes(xpathExpression);
            for(Element linksElement: linksList){
                Element iceElement = linksElement.getParent();
                String iceFromReferenceName = iceElement.attributeValue("reference_name");
                ICE iceLinkFrom = equipmentInstance.getIceByReferenceName(iceFromReferenceName);
                // When no ICE with that reference name is on the equipment, for example because
                // its category was filtered out, its links are skipped without notice.
                if(iceLinkFrom != null){
                    // Every child element is treated as a link whatever its name. The target
                    // reference name and the type are passed through without checking that the
                    // target ICE exists.
                    Iterator linkIterator = linksElement.elementIterator();
                    while(linkIterator.hasNext()){
                        Element linkElement = (Element)linkIterator.next();
                        String iceToReferenceName = linkElement.attributeValue("reference_name");
                        String type = linkElement.attributeValue("type");

                        Link link = new Link(type, iceFromReferenceName, iceToReferenceName);
                        iceLinkFrom.addLink(link);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Generate <code>Bacview</code>s for an <code>Equipment</code> from its definition.
     *
     * @param equipmentElement the <code>equipment</code> definition
     * @param equipmentInstance the <code>Equipment</code> instance
     */
    private static void createBacviewsFromDefinition(final Element equipmentElement,
                                                     final Equipment equipmentInstance) {
        // Bacviews
        Element bacviewsElement = equipmentElement.element("bacviews");
        if(bacviewsElement != null) {
            // The string form of BacviewIdentifier.base is placed into the XPath by concatenation,
            // so only bacview elements whose identifier attribute equals that text become
            // BacviewText entries.
            String xpath = "bacview[@identifier='" + BacviewIdentifier.base + "']";
            @SuppressWarnings("unchecked")
            List<Element> bacviewNodes = bacviewsElement.selectNodes(xpath);
            if (bacviewNodes != null){
                for (Element bacviewElement: bacviewNodes) {
                    String screenName = bacviewElement.attributeValue("screen_name");
                    // element("div") returns the first div child, or null when there is none, and
                    // that value is passed to BacviewText unchanged.
                    Element div = bacviewElement.element("div");
                    BacviewText bacviewText = new BacviewText(screenName, div);
                    equipmentInstance.addBacviewText(bacviewText);
                }
            }
            // Every supported bacview identifier is added, base included, even when no base
            // bacview element was found above.
            equipmentInstance.addBacviewTypes(getBacviewTypes(bacviewsElement));
        }
    }

    /**
     * Create <code>FilePermissions</code> for an
     * <code>Equipment</code> from its <code>Element</code>.
     *
     * @param equipmentElement  the <code>Equipment</code> element
     * @param equipmentInstance the <code>Equipment</code> instance
     */
    private static void createPermissionsFromDefinition(final Element equipmentElement,
                                                        final Equipment equipmentInstance) {
        // Without a file_permissions element no group is set here, whereas the database path
        // always sets one.
        Element filePermissionsElement = equipmentElement.element("file_permissions");
        if(filePermissionsElement != null) {
            FilePermissionsGroup permissionsGroup = new FilePermissionsGroup();
            @SuppressWarnings("unchecked")
            List<Element> permissionsElements = filePermissionsElement.elements("permissions");
            for(Element permissionsElement: permissionsElements) {
                // The file_type text must be accepted by PermissionsFileType.valueOf; each
                // permissions element adds one entry in document order.
                PermissionsFileType fileType = PermissionsFileType.valueOf(permissionsElement.attributeValue("file_type"));
                // Each permit flag is true only for the text "true" in any case, so a missing flag
                // reads as false.
                boolean permitUpload = Boolean.valueOf(permissionsElement.attributeValue("permit_upload"));
                boolean permitDownload = Boolean.valueOf(permissionsElement.attributeValue("permit_download"));
                boolean permitViewLogic = Boolean.valueOf(permissionsElement.attributeValue("permit_view_logic"));
                boolean permitEdit = Boolean.valueOf(permissionsElement.attributeValue("permit_edit"));
                permissionsGroup.addPermissions(new FilePermissions(fileType, permitUpload, permitDownload, permitViewLogic, permitEdit));
            }
            equipmentInstance.setPermissionsGroup(permissionsGroup);
        }
    }

    /**
     * Create <code>SelectionMappingManager</code> for an
     * <code>Equipment</code> from its <code>Element</code>.
     *
     * @param equipmentElement  the <code>Equipment</code> element
     * @param equipmentInstance the <code>Equipment</code> instance
     */
    private static void createSelectionMappingManagerFromDefinition(final Element equipmentElement,
                                                                    final Equipment equipmentInstance) {
        // When selection_mappings is absent, no manager is set here; the database path always sets
        // one.
        Element selectionMappingsElement = equipmentElement.element("selection_mappings");
        if(selectionMappingsElement != null) {
            SelectionMappingManager selectionMappingManager = XmlSelectionMappingFactory.createSelectionMappingManager(selectionMappingsElement);
            equipmentInstance.setSelectionMappingManager(selectionMappingManager);
        }

    }


    /**
     * Create the reference name for an ice category from its display name.
     *
     * @param iceCategoryDisplayName category display name
     * @return category reference name
     */
    private static String generateIceCategoryReferenceName(String iceCategoryDisplayName) {
	// The display name is first converted by StringUtility, then "_category" is appended. Two
	// display names that convert to the same text therefore give their categories the same
	// reference name.
	return StringUtility.convertStringValueToValidReferenceName(iceCategoryDisplayName) + "_" + "category";
    }
}
