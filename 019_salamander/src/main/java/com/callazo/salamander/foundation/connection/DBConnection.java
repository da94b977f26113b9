/*
 * Serves stored equipment data (equipment, ICEs, options, logic, graphics, BACview files, CCN
 * properties, drivers, attachments, parse files) from a SALCrossDatabase through the SalConnection
 * interface. Most lookups turn a version string into major and minor numbers with
 * EquipmentVersionHandler, find the matching definition through a mapper, and then wrap its data
 * in a project object or a stream. The held database is the shared state, and the per-database
 * settings in the inner DBConnectionInfo are read from its SAL attribute rows.
 * initializeConnection must run before any method that touches salPreferences or dbConnectionInfo,
 * for example the menu, locale and CCN paths.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.salamander.ClassificationSet;
import com.callazo.green.common.salamander.EquipmentGroup;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.green.common.salamander.ccn.CcnPropertiesUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicUnitDef;
import com.callazo.salamander.foundation.datastore.definitions.LonMappingDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ParseFileDef;
import com.callazo.salamander.foundation.datastore.definitions.SalAttributeDef;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.datastore.factory.BacviewAlarmFactory;
import com.callazo.salamander.foundation.datastore.factory.ConfigurationTextFactory;
import com.callazo.salamander.foundation.datastore.factory.EngineeringOptionFactory;
import com.callazo.salamander.foundation.datastore.factory.EquipmentFactory;
import com.callazo.salamander.foundation.datastore.factory.IceHelpFactory;
import com.callazo.salamander.foundation.datastore.factory.LinkFactory;
import com.callazo.salamander.foundation.datastore.factory.MenuFactory;
import com.callazo.salamander.foundation.datastore.factory.PointListFactory;
import com.callazo.salamander.foundation.datastore.factory.ProgramSpecFactory;
import com.callazo.salamander.foundation.datastore.factory.ProjectFactory;
import com.callazo.salamander.foundation.datastore.factory.SchematicFactory;
import com.callazo.salamander.foundation.datastore.factory.SequenceFactory;
import com.callazo.salamander.foundation.datastore.factory.TemplateFactory;
import com.callazo.salamander.foundation.datastore.factory.database.DbICEFactory;
import com.callazo.salamander.foundation.datastore.query.LogicQuery;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.AttachmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewAlarmMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentTouchMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LonMappingMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ParseFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SALAttributeMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SupportedLocaleMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.Attachment;
import com.callazo.salamander.foundation.project.BacviewAlarm;
import com.callazo.salamander.foundation.project.BacviewScreen;
import com.callazo.salamander.foundation.project.Driver;
import com.callazo.salamander.foundation.project.EngineeringOption;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.Link;
import com.callazo.salamander.foundation.project.LonMapping;
import com.callazo.salamander.foundation.project.ParseFile;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.Protocol;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.TemplateName;
import com.callazo.salamander.foundation.types.Vendor;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;
import com.callazo.salamander.foundation.units.LogicUnit;
import com.callazo.salamander.foundation.units.UnitConversion;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Database-backed SalConnection; every query goes through the single SALCrossDatabase passed to
 * the constructor.
 */
public class DBConnection implements SalConnection {
    /**
     * Source of all definitions; set once by the constructor and closed by close().
     */
    private SALCrossDatabase salCrossDatabase;
    /**
     * Stays null until initializeConnection runs; getLocale and the factories read it, so those
     * calls depend on initialization having happened.
     */
    private SalPreferences salPreferences;
    /**
     * Built in initializeConnection; it caches nothing and reads its settings fresh from the
     * database on each call.
     */
    private DBConnectionInfo dbConnectionInfo;

    /**
     * Only stores the database; preferences and connection info are set later by
     * initializeConnection.
     */
    public DBConnection(SALCrossDatabase salCrossDatabase) {
        this.salCrossDatabase = salCrossDatabase;
    }

    /**
     * Stores the preferences and creates the inner info object; both fields feed later calls such
     * as getEquipmentGroups and getLocale.
     */
    @Override
    public void initializeConnection(SalPreferences salPreferences) throws SalConnectionException {
        this.salPreferences = salPreferences;
        dbConnectionInfo = new DBConnectionInfo();
    }

    @Override
    public Type getConnectionType() {
        return Type.DATABASE;
    }

    /**
     * Vendor comes from the SAL record of the database, not from preferences.
     */
    public Vendor getVendor() {
        return salCrossDatabase.getSal().getVendor();
    }

    @Override
    public SalPreferences getSalPreferences() {
        return salPreferences;
    }

    /**
     * Looks up a single SAL attribute row by name and returns its value, or null when no row has
     * that name; every DBConnectionInfo setting is read through this method.
     */
    @Override
    public String getSalAttributeValue(String attributeId) {
        String value = null;

        SalAttributeDef salAttributeDef = SALAttributeMapper.findByName(salCrossDatabase, attributeId);
        if (null != salAttributeDef) {
            value = salAttributeDef.getValue();
        }

        return value;
    }

    @Override
    public Sal getSal() {
        return salCrossDatabase.getSal();
    }

    /**
     * Reports the database connection info as text; getConnectionInfoAsXML uses it as the "source"
     * attribute.
     */
    @Override
    public String getDataSource() {
        return salCrossDatabase.getConnectionInfo().toString();
    }

    public SALCrossDatabase getSalCrossDatabase() {
        return salCrossDatabase;
    }

    @Override
    public Project newProject(String type) throws Exception {
        return ProjectFactory.createProject(type, this);
    }

    @Override
    public Project createProjectFromXML(String projectName, InputStream xmlStream) throws Exception {
        return ProjectFactory.createProjectFromXML(projectName, xmlStream, this);
    }

    /**
     * The flag that says whether versions show in the menu comes from the
     * "show_equipment_version_in_menu" attribute on each call.
     */
    @Override
    public List<EquipmentGroup> getEquipmentGroups() {
        return MenuFactory.getEquipmentMenu(getSalCrossDatabase(), salPreferences, dbConnectionInfo.shouldShowEquipmentVersionInMenu());
    }

    /**
     * Same menu build, narrowed by the given classification set and localized to the requested
     * locale.
     */
    @Override
    public List<EquipmentGroup> getEquipmentGroups(ClassificationSet holder, Locale desiredLocale) throws Exception {
        return MenuFactory.getEquipmentMenu(getSalCrossDatabase(), holder, desiredLocale, salPreferences, dbConnectionInfo.shouldShowEquipmentVersionInMenu());
    }

    @Override
    public InputStream getEquipmentGroupsAsStream() throws Exception {
        return null;
    }

    /**
     * Without a version handler, choosing which version to build is left to EquipmentFactory.
     */
    @Override
    public Equipment getEquipment(String equipmentType, Locale desiredLocale) throws Exception {
        return EquipmentFactory.createEquipment(equipmentType, salPreferences, this, desiredLocale);
    }

    @Override
    public Equipment getEquipment(String equipmentType, EquipmentVersionHandler versionInfo, Locale desiredLocale) throws Exception {
        return EquipmentFactory.createEquipment(equipmentType, versionInfo, salPreferences, this, desiredLocale);
    }

    /**
     * Uses the database default locale, not the application language that getLocale returns. A
     * null version takes the unversioned lookup, and any other value is parsed into major and
     * minor numbers first.
     */
    @Override
    public InputStream getEquipmentAsStream(String equipmentType, String equipmentVersion) throws Exception {
        Locale locale = SupportedLocaleMapper.getDefaultLocale(salCrossDatabase);
        Equipment equipment = (null == equipmentVersion) ? getEquipment(equipmentType, locale) : getEquipment(equipmentType, new EquipmentVersionHandler(equipmentVersion), locale);
        Element xml = equipment.toXML();

        // convert element to stream
        return new ByteArrayInputStream(xml.asXML().getBytes());
    }

    /**
     * Builds the equipment from saved XML in the database default locale; useLatestVersion is not
     * passed on.
     */
    @Override
    public Equipment getEquipmentFromUserData(Element equipmentElement, boolean useLatestVersion) throws Exception {
        Locale locale = SupportedLocaleMapper.getDefaultLocale(salCrossDatabase);
        return EquipmentFactory.createEquipment(equipmentElement, salPreferences, this, locale);
    }

    /**
     * Takes major and minor numbers from the first definition in the mapper's list for that
     * reference name, and returns null when the list is null or empty.
     */
    @Override
    public EquipmentVersionHandler getLatestVersionInfo(String equipmentType) throws Exception {
        EquipmentVersionHandler versionInfo = null;
        List<EquipmentDef> equipmentDefs = EquipmentMapper.findByReferenceName(salCrossDatabase, equipmentType);

        if (null != equipmentDefs && !equipmentDefs.isEmpty()) {
            versionInfo = new EquipmentVersionHandler(equipmentDefs.get(0).getMajorVersion(), (equipmentDefs.get(0).getMinorVersion()));
        }
        return versionInfo;
    }

    /**
     * Point lists are localized with the current application language from getLocale.
     */
    @Override
    public PointList getPointList(String equipmentType, String equipmentVersion, String iceId, String optionId) {
        return PointListFactory.getPointList(equipmentType, equipmentVersion, iceId, optionId, getLocale(), getSalCrossDatabase());
    }

    @Override
    public String getSequenceText(String equipmentType, String equipmentVersion, String iceId, String optionId) {
        return SequenceFactory.getSequenceText(equipmentType, equipmentVersion, iceId, optionId, salPreferences, getSalCrossDatabase());
    }

    @Override
    public String getConfigurationText(String equipmentType, String equipmentVersion, String iceId, String optionId, boolean isGlobalICE) {
        return ConfigurationTextFactory.getConfigurationText(equipmentType, equipmentVersion, iceId, optionId, salPreferences, getSalCrossDatabase(), isGlobalICE);
    }

    @Override
    public String getHelpText(String equipmentType, String equipmentVersion, String iceId, String optionId, boolean isGlobalICE) {
        return IceHelpFactory.getHelpText(equipmentType, equipmentVersion, iceId, optionId, salPreferences, getSalCrossDatabase(), isGlobalICE);
    }

    @Override
    public String getProgramSpecText(String equipmentType, String equipmentVersion, String iceId, String optionId, boolean isGlobalICE) {
        return ProgramSpecFactory.getProgramSpecText(equipmentType, equipmentVersion, iceId, optionId, salPreferences, getSalCrossDatabase(), isGlobalICE);
    }

    /**
     * The version string is split into major and minor numbers, which together with the ICE,
     * option and screen name select the text in the application language.
     */
    @Override
    public String getBacviewText(String equipmentType, String equipmentVersion, String iceId, String optionId, String screenName) {
        EquipmentVersionHandler equipmentVersionHandler = new EquipmentVersionHandler(equipmentVersion);
        return BACViewTextMapper.getBacviewText(getSalCrossDatabase(), equipmentType, equipmentVersionHandler.getMajorVersion(), equipmentVersionHandler.getMinorVersion(), iceId, optionId, screenName, getLocale());
    }

    /**
     * Alarm definitions are fetched by equipment version, ICE and option, then turned into
     * BacviewAlarm objects in the application language.
     */
    @Override
    public List<BacviewAlarm> getBacviewAlarms(String equipmentType, String equipmentVersion, String iceId, String optionId) {
        EquipmentVersionHandler equipmentVersionHandler = new EquipmentVersionHandler(equipmentVersion);
        List<BacviewAlarmDef> bacviewAlarmDefs = BACViewAlarmMapper.getBacviewAlarms(getSalCrossDatabase(), equipmentType, equipmentVersionHandler.getMajorVersion(), equipmentVersionHandler.getMinorVersion(), iceId, optionId);
        return BacviewAlarmFactory.createBacviewAlarmsFromDefinitions(getLocale(), bacviewAlarmDefs);
    }

    /**
     * Copies each stored screen's name and system-screen flag into a new BacviewScreen, in the
     * order the equipment definition lists them. The equipment lookup result is used directly, so
     * the type and version must name a stored equipment.
     */
    @Override
    public List<BacviewScreen> getBacviewScreens(String equipmentType, String equipmentVersion) {
        List<BacviewScreen> bacviewScreens = new Vector<BacviewScreen>();
        EquipmentVersionHandler equipmentVersionHandler = new EquipmentVersionHandler(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, equipmentVersionHandler.getMajorVersion(), equipmentVersionHandler.getMinorVersion());
        List<BacviewScreenDef> bacviewScreenDefs = equipmentDef.getBacviewScreens();
        for (BacviewScreenDef bacviewScreenDef : bacviewScreenDefs) {
            bacviewScreens.add(new BacviewScreen(bacviewScreenDef.getScreenName(), bacviewScreenDef.isSystemScreen()));
        }

        return bacviewScreens;
    }

    @Override
    public List<EngineeringOption> getEngineeringOptions(String equipmentType, String equipmentVersion, String iceId) {
        return EngineeringOptionFactory.getEngineeringOptions(equipmentType, equipmentVersion, iceId, getLocale(), getSalCrossDatabase());
    }

    @Override
    public List<Link> getLinks(String equipmentType, String equipmentVersion, String iceId) {
        return LinkFactory.getLinks(equipmentType, equipmentVersion, iceId, getSalCrossDatabase());
    }

    /**
     * Returns the root element of the named template, or null when loading throws; the exception
     * is only printed.
     */
    @Override
    public Element getXmlTemplate(String templateName) {
        Element root = null;
        try {
            Document doc = TemplateFactory.loadTemplateAsDocument(templateName, salCrossDatabase);
            root = doc.getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    @Override
    public InputStream getTemplate(String templateName, TemplateDef.Type templateType) {
        // The template type is not used here
        return TemplateFactory.loadTemplateAsStream(templateName, salCrossDatabase);
    }

    /**
     * Returns null when SchematicFactory throws; the exception is only printed.
     */
    @Override
    public InputStream getSchematicAsStream(String equipmentType, String equipmentVersion, SchematicType schematicType) {
        InputStream inputStream = null;
        try {
            inputStream = SchematicFactory.loadAsStream(equipmentType, equipmentVersion, schematicType, getSalCrossDatabase());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * Resolves the equipment version first, then finds the file by the equipment's database ID and
     * the identifier. Returns null when no file matches.
     */
    @Override
    public byte[] getBacviewFile(String equipmentType, String equipmentVersion, BacviewFileIdentifier identifier) {
        byte[] fileBytes = null;
        EquipmentVersionHandler equipmentVersionHandler = new EquipmentVersionHandler(equipmentVersion);

        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, equipmentVersionHandler.getMajorVersion(), equipmentVersionHandler.getMinorVersion());
        BacviewFileDef bacviewFileDef = BACViewFileMapper.findByEquipmentIDAndIdentifier(getSalCrossDatabase(), equipmentDef.getID(), identifier);

        if (null != bacviewFileDef) {
            fileBytes = bacviewFileDef.getData();
        }

        return fileBytes;
    }

    /**
     * Same two-step lookup as getBacviewFile, but against the equipment-touch table.
     */
    @Override
    public byte[] getEquipmentTouch(String equipmentType, String equipmentVersion, EquipmentTouchIdentifier identifier) {
        byte[] fileBytes = null;
        EquipmentVersionHandler equipmentVersionHandler = new EquipmentVersionHandler(equipmentVersion);

        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, equipmentVersionHandler.getMajorVersion(), equipmentVersionHandler.getMinorVersion());
        EquipmentTouchDef equipmentTouchDef = EquipmentTouchMapper.findByEquipmentIDAndIdentifier(getSalCrossDatabase(), equipmentDef.getID(), identifier);

        if (null != equipmentTouchDef) {
            fileBytes = equipmentTouchDef.getData();
        }

        return fileBytes;
    }

    /**
     * Global ICEs are found by reference name alone, and others by name plus equipment type and
     * version. Each stored unit becomes a LogicUnit of its expression and conversion method,
     * looked up by name with UnitConversion.valueOf. The list is empty when no ICE matches.
     */
    @Override
    public List<LogicUnit> getLogicUnits(String equipmentType, String equipmentVersion, String iceId, boolean isGlobalICE) {
        List<LogicUnit> units = new Vector<LogicUnit>();

        ICEDef iceDef;
        if (isGlobalICE) {
            iceDef = ICEMapper.findGlobalICEByReferenceName(getSalCrossDatabase(), iceId);
        } else {
            EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentVersion);
            iceDef = ICEMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), iceId, equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        }

        if (null != iceDef) {
            List<LogicUnitDef> logicUnits = iceDef.getLogicUnits();

            // iterate through logic units
            for (LogicUnitDef logicUnitDef : logicUnits) {
                String expression = logicUnitDef.getExpression();
                UnitConversion conversionMethod = UnitConversion.valueOf(logicUnitDef.getConversionMethod());
                LogicUnit logicUnit = new LogicUnit(expression, conversionMethod);
                units.add(logicUnit);
            }
        }

        return units;
    }

    /**
     * Resolves the logic definition with getLogicDef and asks LogicQuery for its XML. Any
     * exception is printed and null is returned.
     */
    @Override
    public Element getLogicAsXML(String equipmentType, String version, String iceId, String optionId, LogicIdentifier identifier, boolean isGlobalICE) {
        Element logicElement = null;

        LogicDef logicDef = getLogicDef(equipmentType, version, iceId, optionId, identifier, isGlobalICE);
        try {
            logicElement = LogicQuery.getLogic(logicDef);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return logicElement;
    }

    /**
     * Returns the stored logic bytes as a stream, or null when getLogicDef finds no definition.
     */
    @Override
    public InputStream getLogicSymbol(String equipmentType, String equipmentVersion, String iceId, String optionId, LogicIdentifier identifier, boolean isGlobal) {
        InputStream logicStream = null;

        LogicDef logicDef = getLogicDef(equipmentType, equipmentVersion, iceId, optionId, identifier, isGlobal);
        if (logicDef != null) {
            logicStream = new ByteArrayInputStream(logicDef.getData());
        }

        return logicStream;
    }

    /**
     * Checks only the base logic of the equipment: true when it exists and its symbol name ends in
     * ".equipment", e.g. "ahu.equipment".
     */
    @Override
    public boolean isEquipmentLogicADotEquipment(String equipmentType, String equipmentVersion) {

        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        LogicDef logicDef = equipmentDef.getLogic(LogicIdentifier.base);
        return ((logicDef != null) && (logicDef.getSymbolName().endsWith(".equipment")));

    }

    /**
     * True when the equipment graphic for the identifier exists and its symbol name ends in
     * ".view".
     */
    @Override
    public boolean isEquipmentGraphicADotView(String equipmentType, String equipmentVersion, GraphicIdentifier identifier) {

        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        GraphicDef graphicDef = equipmentDef.getGraphic(identifier);
        return ((graphicDef != null) && (graphicDef.getSymbolName().endsWith(".view")));

    }

    /**
     * Chooses which logic applies, in priority order. For a global ICE, the option is looked up
     * under that ICE's ID; the option's logic wins, otherwise the ICE's logic is used. For
     * equipment ICEs, the option wins first, then the ICE. The base equipment logic for the
     * identifier is used only when both iceId and optionId are empty strings. In any other case
     * the result is null.
     */
    private LogicDef getLogicDef(String equipmentType, String version, String iceId, String optionId, LogicIdentifier identifier, boolean isGlobalICE) {
        LogicDef logicDef = null;

        // The global ICE is used without a null check before its ID scopes the option lookup, so
        // iceId must name an existing global ICE.
        if (isGlobalICE) {
            ICEDef iceDef = ICEMapper.findGlobalICEByReferenceName(getSalCrossDatabase(), iceId);
            OptionDef optionDef = OptionMapper.findGlobalIceOptionByReferenceName(getSalCrossDatabase(), optionId, iceDef.getID());
            if (null != optionDef) {
                logicDef = optionDef.getLogicDef();
            } else {
                logicDef = iceDef.getLogic();
            }
        } else {
            EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(version);
            // Both lookups run before the choice, so a found option takes priority even when an
            // ICE with the same scope also exists.
            OptionDef optionDef = OptionMapper.findByReferenceName(getSalCrossDatabase(), optionId, equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
            ICEDef iceDef = ICEMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), iceId, equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
            if (null != optionDef) {
                logicDef = optionDef.getLogicDef();
            } else if (null != iceDef) {
                logicDef = iceDef.getLogic();
            } else if ((iceId.length() == 0) && (optionId.length() == 0)) {
                //no ice or option, so we want the base equipment
                EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
                logicDef = equipmentDef.getLogic(identifier);
            }
        }

        return logicDef;
    }

    /**
     * Wraps the graphic bytes chosen by getGraphicDef in a stream, or returns null when no graphic
     * is found.
     */
    @Override
    public InputStream getViewSymbol(String equipmentType, String equipmentVersion, String iceId, String optionId, GraphicIdentifier identifier, boolean isGlobalICE) {
        InputStream byteStream = null;
        GraphicDef graphicDef = getGraphicDef(equipmentType, equipmentVersion, iceId, optionId, identifier, isGlobalICE);

        if (null != graphicDef) {
            final byte[] bytes = graphicDef.getData();
            byteStream = new ByteArrayInputStream(bytes);
        }

        return byteStream;
    }

    /**
     * Reads only the equipment-level graphic, ignoring ICEs and options. It returns null if the
     * equipment, the graphic or its data is missing.
     */
    @Override
    public InputStream getBackgroundViewSymbol(String equipmentType, String equipmentVersion, GraphicIdentifier identifier) {
        ByteArrayInputStream byteStream = null;
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        if (null != equipmentDef) {
            GraphicDef graphicDef = equipmentDef.getGraphic(identifier);
            if (null != graphicDef) {
                byte[] data = graphicDef.getData();
                if (null != data) {
                    byteStream = new ByteArrayInputStream(data);
                }
            }
        }

        return byteStream;
    }

    /**
     * Defaults to true, so a missing equipment or graphic reports a large view; only a found
     * graphic's own flag can make it false.
     */
    @Override
    public boolean isEquipmentViewLarge(String equipmentType, String equipmentVersion, GraphicIdentifier identifier) {
        boolean isLarge = true;
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        if (null != equipmentDef) {
            GraphicDef graphicDef = equipmentDef.getGraphic(identifier);
            if (null != graphicDef) {
                isLarge = graphicDef.isLargeSize();
            }
        }

        return isLarge;
    }

    /**
     * Like getLogicDef but with no base-equipment fallback. The option's graphic wins; otherwise
     * the ICE's graphic is used. For equipment ICEs, the ICE is looked up only after no option
     * matches, and it is used without a null check, so iceId must then name an existing ICE.
     */
    private GraphicDef getGraphicDef(String equipmentType, String equipmentVersion, String iceId, String optionId, GraphicIdentifier identifier, boolean isGlobalICE) {
        GraphicDef graphicDef;

        if (isGlobalICE) {
            ICEDef iceDef = ICEMapper.findGlobalICEByReferenceName(getSalCrossDatabase(), iceId);
            OptionDef optionDef = OptionMapper.findGlobalIceOptionByReferenceName(getSalCrossDatabase(), optionId, iceDef.getID());
            if (null != optionDef) {
                graphicDef = optionDef.getGraphicDef(identifier);
            } else {
                graphicDef = iceDef.getGraphicDef(identifier);
            }
        } else {
            EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentVersion);
            OptionDef optionDef = OptionMapper.findByReferenceName(getSalCrossDatabase(), optionId, equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
            if (null != optionDef) {
                graphicDef = optionDef.getGraphicDef(identifier);
            } else {
                ICEDef iceDef = ICEMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), iceId, equipmentType, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
                graphicDef = iceDef.getGraphicDef(identifier);
            }
        }
        return graphicDef;
    }

    /**
     * Equipment-level CCN properties, keyed by the equipment's type and version.
     */
    @Override
    public CcnProperties getCcnProperties(Equipment equipment) {
        return getCcnEquipmentProperties(equipment.getType(), equipment.getVersion());
    }

    /**
     * Maps a stored definition to CcnProperties field by field. A null definition yields a
     * default-constructed CcnProperties, so callers always get an object back.
     */
    public static CcnProperties getCcnProperties(CcnPropertiesDef ccnPropertiesDef){

        CcnProperties myCcnProperties;
        if(ccnPropertiesDef == null){ //we could check that all fields are "" as well
                myCcnProperties = new CcnProperties();
            } else {
                String picType = ccnPropertiesDef.getPicType();
                String tableType = ccnPropertiesDef.getTableType();
                String tableName = ccnPropertiesDef.getTableName();
                String pointName = ccnPropertiesDef.getPointName();
                String data = ccnPropertiesDef.getData();
                String hashCode = ccnPropertiesDef.getHashCode();
                String model = ccnPropertiesDef.getModel();
                myCcnProperties = new CcnProperties(picType, tableType, tableName, pointName, data, hashCode, model);
            }
        return myCcnProperties;
    }

    /**
     * Finds the equipment definition by type and version, then the CCN properties row related to
     * it.
     */
    private CcnProperties getCcnEquipmentProperties(String equipmentId, String version) {
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(version);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentId, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        CcnPropertiesDef CcnPropertyDef = CCNPropertiesMapper.findByRelatedObject(getSalCrossDatabase(), equipmentDef);
        return getCcnProperties(CcnPropertyDef);
    }

        /**
         * Looks up the ICE by its reference name inside its owning equipment's type and version.
         */
        @Override
        public CcnProperties getCcnProperties(ICE ice) {
            return getCCNICEProperties(ice.getEquipment().getType(), ice.getEquipment().getVersion(), ice.getReferenceName());
    }

    /**
     * Gathers three layers: the ICE's own properties, the properties of its ICE category, and the
     * equipment's properties. CcnPropertiesUtility.applyOverrides receives them in equipment,
     * category, ICE order with a null option layer. A missing row at any layer becomes an empty
     * CcnProperties, not null.
     */
    private CcnProperties getCCNICEProperties(String equipmentId, String equipVersion, String iceId) {
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipVersion);
        ICEDef iceDef = ICEMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), iceId, equipmentId, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(getSalCrossDatabase(), iceDef);
        CcnProperties iceProperties = getCcnProperties(ccnPropertiesDef);
        ICECategoryDef iceCategoryDef = iceDef.getICECategory();

        // Reuses ccnPropertiesDef for the category row after the ICE layer has been converted.
        ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(getSalCrossDatabase(), iceCategoryDef);
        CcnProperties iceCategoryProperties = getCcnProperties(ccnPropertiesDef);

        CcnProperties equipmentProperties = getCcnEquipmentProperties(equipmentId, equipVersion);
        return CcnPropertiesUtility.applyOverrides(equipmentProperties, iceCategoryProperties, iceProperties, null);
    }

    /**
     * Builds the option's own properties, and the already merged ICE properties from
     * getCCNICEProperties, which include the equipment and category layers. It then passes only
     * those two to applyOverrides, with null equipment and category slots.
     */
    @Override
    public CcnProperties getCcnProperties(EngineeringOption engineeringOption) {
        Equipment equipment = engineeringOption.getIce().getEquipment();
        String equipmentId = equipment.getType();
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipment.getVersion());
        OptionDef optionDef = OptionMapper.findByReferenceName(getSalCrossDatabase(), engineeringOption.getReferenceName(), equipmentId, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(getSalCrossDatabase(), optionDef);
        CcnProperties optionProperties = getCcnProperties(ccnPropertiesDef);
        CcnProperties iceProperties = getCCNICEProperties(equipmentId, equipment.getVersion(), engineeringOption.getIceReferenceName());
        return CcnPropertiesUtility.applyOverrides(null, null, iceProperties, optionProperties);
    }

    @Override
    public List<Equipment> getEquipmentFromPicType(String picType, Locale desiredLocale) {
        return null;
    }

    @Override
    public List<Element> getEquipmentInfoFromPicType(String picType) {
        return null;
    }

    @Override
    public List<Element> getDiscoverableEquipment() {
        return null;
    }

    /**
     * Returns one Attachment for each stored attachment row of the resolved equipment, carrying
     * name, description and data.
     */
    @Override
    public List<Attachment> getAttachments(String equipmentType, String equipmentVersion) {
        List<Attachment> attachments = new ArrayList<Attachment>();
        EquipmentVersionHandler equipmentVersionHandler = new EquipmentVersionHandler(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, equipmentVersionHandler.getMajorVersion(), equipmentVersionHandler.getMinorVersion());
        List<AttachmentDef> attachmentDefs = AttachmentMapper.findByEquipment(getSalCrossDatabase(), equipmentDef.getID());
        for (AttachmentDef attachmentDef : attachmentDefs) {
            attachments.add(new Attachment(attachmentDef.getName(), attachmentDef.getDescription(), attachmentDef.getData()));
        }
        return attachments;
    }

    /**
     * Searches the equipment's LON mapping rows for an exact, case-sensitive file name match and
     * returns the first one found. It throws FileNotFoundException when none matches, so callers
     * see an exception rather than null.
     */
    @Override
    public LonMapping getLonMapping(String equipmentType, String equipmentVersion, String lonMappingFileName) throws Exception {
        EquipmentVersionHandler equipmentVersionHandler = new EquipmentVersionHandler(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, equipmentVersionHandler.getMajorVersion(), equipmentVersionHandler.getMinorVersion());
        List<LonMappingDef> lonMappingDefs = LonMappingMapper.findByEquipment(getSalCrossDatabase(), equipmentDef.getID());
        for (LonMappingDef lonMappingDef : lonMappingDefs) {
            if (lonMappingDef.getFileName().equals(lonMappingFileName)) {
                return new LonMapping(lonMappingDef.getFileName(), lonMappingDef.getData());
            }
        }

        throw new FileNotFoundException("Requested LON mapping file '" + lonMappingFileName + "' does not exist in the sal");
    }

    /**
     * Searches only the drivers used by this equipment version, by exact name, and returns null
     * when none matches.
     */
    @Override
    public Driver getDriver(String equipmentType, String equipmentVersion, String driverName) {
        EquipmentVersionHandler equipmentVersionHandler = new EquipmentVersionHandler(equipmentVersion);
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, equipmentVersionHandler.getMajorVersion(), equipmentVersionHandler.getMinorVersion());
        List<DriverUsageDef> driverUsageDefs = equipmentDef.getDriverUsages();
        for (DriverUsageDef driverUsageDef : driverUsageDefs) {
            DriverDef driverDef = driverUsageDef.getDriverDef();
            if (driverDef.getName().equals(driverName)) {
                return new Driver(driverDef.getName(), driverDef.getData());
            }
        }

        return null;
    }

    /**
     * Compares drivers across the whole database by the part of the name before the last
     * underscore. For "pump_2" the prefix is "pump", so "pump_1" and "pump_3" both qualify. A
     * stored or requested name without an underscore makes substring(0, -1) throw.
     */
    @Override
    public Driver getLatestDriverByName(String driverName) {
        Driver latestFound = null;
        String driverPrefix = driverName.substring(0, driverName.lastIndexOf('_'));

        List<DriverDef> driverDefs = DriverMapper.findAll(getSalCrossDatabase());
        for (DriverDef driverDef : driverDefs) {
            String driverNameToCheck = driverDef.getName();
            if (driverPrefix.equals(driverNameToCheck.substring(0, driverNameToCheck.lastIndexOf('_')))) {
                Driver thisDriver = new Driver(driverDef.getName(), driverDef.getData());
                // Replaces the current pick only when Driver.compareTo returns exactly -1 against
                // the new candidate; the first match is always taken.
                if (latestFound == null || latestFound.compareTo(thisDriver) == -1) {
                    latestFound = thisDriver;
                }
            }
        }

        return latestFound;
    }

    @Override
    public void open() throws SalConnectionException {
        // no-op
    }

    /**
     * Closes the underlying database; open is a no-op, so a closed connection is not reopened
     * here.
     */
    @Override
    public void close() throws SalConnectionException {
        salCrossDatabase.closeDatabase();
    }

    /**
     * Current application language from the preferences' internationalization settings; needs
     * initializeConnection first.
     */
    private Locale getLocale() {
        return salPreferences.getInternationalizationLord().getCurrentApplicationLanguageInfo().getLocale();
    }

    /**
     * Displays the SAL name, so lists of connections show it.
     */
    @Override
    public String toString() {
        return salCrossDatabase.getSal().getDisplayName();
    }

    /**
     * Builds a "connection" element describing this database source, SAL and vendor. The ui_type
     * attribute reads the preferences, so initializeConnection must have run.
     */
    public Element getConnectionInfoAsXML() {
        Element connectionRoot = Dom4JUtility.createDocument("connection");
        connectionRoot.addAttribute("source", getDataSource());
        connectionRoot.addAttribute("connection_type", "database");


        connectionRoot.addAttribute("ui_type", getSalPreferences().getUiType().toString());
        connectionRoot.addAttribute("sal_id", getSal().getId());
        connectionRoot.addAttribute("sal_name", getSal().getDisplayName());
        connectionRoot.addAttribute("vendor_name", getVendor().getDisplayName());

        return connectionRoot;
    }

    /**
     * Builds an ICE for the given equipment from the global ICE definition with this reference
     * name.
     */
    @Override
    public ICE createGlobalIceFromDefinition(Equipment equipment, String id) {
        ICEDef iceDef = ICEMapper.findGlobalICEByReferenceName(salCrossDatabase, id);
        return DbICEFactory.createICE(iceDef, equipment, getSalPreferences());
    }

    /**
     * Reads the supported locales from the database on each call and checks membership with
     * List.contains.
     */
    public boolean isLocaleSupported(Locale locale) {
        List<Locale> supportedLocales = dbConnectionInfo.getSupportedLocales();
        return supportedLocales.contains(locale);
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return dbConnectionInfo;
    }

    /**
     * Returns null when the equipment is not found; otherwise it builds the ParseFile from the
     * base parse file definition, used without a null check.
     */
    @Override
    public ParseFile getParseFile(String equipmentType, String equipmentVersion){
        ParseFile parseFile = null;
        EquipmentVersionHandler equipmentVersionHandler = new EquipmentVersionHandler(equipmentVersion);
        EquipmentDef equipmentDef = com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper.findByReferenceNameAndVersion(getSalCrossDatabase(), equipmentType, equipmentVersionHandler.getMajorVersion(), equipmentVersionHandler.getMinorVersion());
        if (equipmentDef != null) {
            ParseFileDef parseFileDef = equipmentDef.getParseFile(ParseFileIdentifier.base);
            parseFile = new ParseFile(equipmentType, equipmentVersion, parseFileDef.getData());
        }

        return parseFile;
    }

    /**
     * Lists every parse file in the database and rebuilds each version string as major + "." +
     * minor, e.g. 3 and 1 give "3.1".
     */
    public List<ParseFile> getParseFiles() {

        List<ParseFile> parseFiles = new ArrayList<ParseFile>();

        List<ParseFileDef> parseFileDefs = ParseFileMapper.findAll(getSalCrossDatabase());
        for (ParseFileDef parseFileDef : parseFileDefs) {
            ParseFile parseFile = new ParseFile(parseFileDef.getEquipment().getReferenceName(), parseFileDef.getEquipment().getMajorVersion() + "." + parseFileDef.getEquipment().getMinorVersion(), parseFileDef.getData());
            parseFiles.add(parseFile);
        }
        return parseFiles;
    }

    /**
     * True when a template stream for sequence_points_template comes back; getTemplate does not
     * pass the requested type on.
     */
    @Override
    public boolean supportsOdtFileGeneration() {
        InputStream templateStream = getTemplate(TemplateName.sequence_points_template.name(), TemplateDef.Type.odt);
        return templateStream != null;
    }

    /**
     * Connection settings for this database. Each answer is computed on demand from the SAL record
     * or a named SAL attribute row, so changes in the database show up without rebuilding this
     * object.
     */
    private class DBConnectionInfo implements ConnectionInfo {


        @Override
        public Date getVersion() {
            return null;
        }

        /**
         * A new timestamp on every call, not a stored value.
         */
        @Override
        public Date getTimeStamp() {
            return new Date();
        }

        @Override
        public String getSalID() {
            return salCrossDatabase.getSal().getId();
        }

        @Override
        public String getSalName() {
            return salCrossDatabase.getSal().getDisplayName();
        }

        @Override
        public String getUserAppended() {
            return null;
        }

        @Override
        public String getUniqueSalIdentifier() {
            return null;
        }

        @Override
        public List<Locale> getSupportedLocales() {
            return SupportedLocaleMapper.getSupportedLocales(getSalCrossDatabase());
        }

        /**
         * Accepts every identifier.
         */
        @Override
        public boolean isSupported(String identifier) {
            return true;
        }

        @Override
        public String getVendor() {
            return salCrossDatabase.getSal().getVendor().getDisplayName();
        }

        /**
         * Raw attribute value; null when the attribute row is absent.
         */
        @Override
        public String getPreferredViewType() {
            return getSalAttributeValue("preferred_view_type");
        }

        /**
         * Boolean.parseBoolean treats a missing attribute (null) and any text other than a
         * case-insensitive "true" as false.
         */
        @Override
        public boolean supportsBacviewHtml() {
            return Boolean.parseBoolean(getSalAttributeValue("support_bacview_html"));
        }

        /**
         * The same attribute string both builds the vendor set and is then marked active within
         * it.
         */
        @Override
        public SupportedVendors getSupportedVendors() {
            String vendorString = getSalAttributeValue("permissions_vendor_id");
            SupportedVendors supportedVendors = new SupportedVendors(vendorString);
            boolean isActive = true;
            supportedVendors.setMultipleActiveState(vendorString, isActive);
            return supportedVendors;
        }

        @Override
        public PermissionsId getPermissionsId() {
            return new PermissionsId(getSalAttributeValue("permissions_id"));
        }

        /**
         * Boolean.valueOf returns false for a missing attribute, and the result is unboxed to the
         * primitive return type.
         */
        @Override
        public boolean shouldSaveAsPreFiveZeroVersion() {
            return Boolean.valueOf(getSalAttributeValue("save_as_pre_five_zero_version"));
        }

        @Override
        public boolean shouldShowEquipmentVersionInMenu() {
            return Boolean.valueOf(getSalAttributeValue("show_equipment_version_in_menu"));
        }

        @Override
        public boolean shouldShowRestrictionLevels() {
            return Boolean.valueOf(getSalAttributeValue("should_show_restriction_levels"));
        }

        @Override
        public boolean shouldIncludeVersionInFileNames() {
            return Boolean.valueOf(getSalAttributeValue("add_version_to_filenames"));
        }

        @Override
        public boolean shouldRemoveEquipmentPreview() {
            return Boolean.parseBoolean(getSalAttributeValue("remove_equipment_preview"));
        }

        @Override
        public boolean lockView() {
            return Boolean.parseBoolean(getSalAttributeValue("lock_view"));
        }

        /**
         * The primitive from parseBoolean is boxed to match the Boolean return type, so the result
         * is never null.
         */
        @Override
        public Boolean lockEquipment() {
            return Boolean.parseBoolean(getSalAttributeValue("lock_equipment"));
        }

        @Override
        public boolean sizeGraphicBasedOnBackground() {
            return Boolean.parseBoolean(getSalAttributeValue("size_graphic_on_background"));
        }

        @Override
        public boolean doesNotAllowCustomPoints() {
            return Boolean.parseBoolean(getSalAttributeValue("does_not_allow_custom_points"));
        }

        /**
         * The raw attribute text, possibly null, is handed to Protocol.fromString.
         */
        @Override
        public Protocol getSupportedProtocol() {
            return Protocol.fromString(getSalAttributeValue("supported_protocol"));
        }

        @Override
        public boolean shouldEnableTrendHistorian() {
            return Boolean.parseBoolean(getSalAttributeValue("enable_trend_historian"));
        }

        /**
         * Same database default locale that getEquipmentAsStream and getEquipmentFromUserData use.
         */
        @Override
        public Locale getDefaultLocale() {
            return SupportedLocaleMapper.getDefaultLocale(DBConnection.this.getSalCrossDatabase());
        }

        @Override
        public boolean isPostMixedSystems() {
            return Boolean.parseBoolean(getSalAttributeValue("is_post_mixed_systems"));
        }

        @Override
        public boolean supportsUnitConversion() {
            return Boolean.parseBoolean(getSalAttributeValue("supports_unit_conversion"));
        }
    }
}
