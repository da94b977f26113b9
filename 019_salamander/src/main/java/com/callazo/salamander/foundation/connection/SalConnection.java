/*
 * Declares the operations a SAL library source offers: setup, opening and closing, lookup of
 * equipment, groups, drivers and parse files, and retrieval of per-equipment documents, logic,
 * graphics, templates and CCN properties. FileConnectionPool drives it by opening and closing each
 * connection and merging the answers of several connections, choosing between versions itself. The
 * nested Type enum names the two kinds of source, database and file.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.green.common.salamander.ClassificationSet;
import com.callazo.green.common.salamander.EquipmentGroup;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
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
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.units.LogicUnit;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public interface SalConnection {

    /**
     * XML tag and attribute names for describing a connection.
     */
    public static final String TAG_CONNECTION = "connection";
    public static final String ATTRIBUTE_SOURCE = "source";
    public static final String ATTRIBUTE_CONNECTION_TYPE = "connection_type";
    public static final String ATTRIBUTE_UI_TYPE = "ui_type";
    public static final String ATTRIBUTE_SAL_ID = "sal_id";
    public static final String ATTRIBUTE_SAL_NAME = "sal_name";
    public static final String ATTRIBUTE_VENDOR = "vendor_name";

    public void initializeConnection(SalPreferences preferences) throws SalConnectionException;

    public Type getConnectionType();

    public String getSalAttributeValue(String attributeName);

    public SalPreferences getSalPreferences();

    /**
     * FileConnectionPool lists only the part of this value after the last file separator.
     */
    public String getDataSource();

    public Sal getSal();

    public Project newProject(String projectName) throws Exception;

    public Project createProjectFromXML(String projectName, InputStream xmlStream) throws Exception;

    /**
     * FileConnectionPool logs and skips a connection whose group lookup throws, so one failing
     * library leaves the others in the menu.
     */
    public List<EquipmentGroup> getEquipmentGroups();

    public List<EquipmentGroup> getEquipmentGroups(ClassificationSet classificationSet,
                                                   Locale locale) throws Exception;

    public InputStream getEquipmentGroupsAsStream() throws Exception;

    /**
     * FileConnectionPool ignores any exception from these lookups and treats it as the library not
     * holding the equipment; it uses the versioned form only when a version was requested.
     */
    public Equipment getEquipment(String referenceName, Locale locale) throws Exception;

    public Equipment getEquipment(String referenceName, EquipmentVersionHandler versionHandler, Locale locale) throws Exception;

    public InputStream getEquipmentAsStream(String referenceName, String language) throws Exception;

    public Equipment getEquipmentFromUserData(Element userData, boolean validateJar) throws Exception;

    public EquipmentVersionHandler getLatestVersionInfo(String referenceName) throws Exception;

    public PointList getPointList(String referenceName, String language, String revision, String equipmentVersion);

    public String getSequenceText(String referenceName, String language, String revision, String equipmentVersion);

    public String getConfigurationText(String referenceName, String language, String revision, String equipmentVersion, boolean getLatest);

    public String getHelpText(String referenceName, String language, String revision, String equipmentVersion, boolean getLatest);

    public String getProgramSpecText(String referenceName, String language, String revision, String equipmentVersion, boolean getLatest);

    public String getBacviewText(String referenceName, String language, String revision, String equipmentVersion, String screenName);

    public List<BacviewAlarm> getBacviewAlarms(String referenceName, String language, String revision, String equipmentVersion);

    public List<BacviewScreen> getBacviewScreens(String referenceName, String version);

    public List<EngineeringOption> getEngineeringOptions(String referenceName, String language, String revision);

    public List<Link> getLinks(String referenceName, String language, String revision);

    public Element getXmlTemplate(String templateReferenceName) throws Exception;

    public InputStream getTemplate(String templateName, TemplateDef.Type templateType);

    public InputStream getSchematicAsStream(String referenceName, String language,
                                            SchematicType schematicType);

    public byte[] getBacviewFile(String referenceName, String language, BacviewFileIdentifier fileIdentifier);

    public byte[] getEquipmentTouch(String referenceName, String language, EquipmentTouchIdentifier touchIdentifier);

    public List<LogicUnit> getLogicUnits(String referenceName, String language, String equipmentVersion,
                                         boolean isVersionLatest);

    public Element getLogicAsXML(String referenceName, String language, String revision,
                                 String equipmentVersion, LogicIdentifier logicIdentifier,
                                 boolean isEquipmentVersionLatest);

    public InputStream getLogicSymbol(String libReferenceName, String language,
                                                         String version, String equipmentReferenceName,
                                                         LogicIdentifier logicID, boolean isVersionLatest);
    public boolean isEquipmentLogicADotEquipment(String equipmentReferenceName, String equipmentVersion);

    public boolean isEquipmentGraphicADotView(String equipmentReferenceName, String equipmentVersion,
                                              GraphicIdentifier graphic);

    public InputStream getViewSymbol(String libReferenceName, String language, String version,
                                     String equipmentReferenceName, GraphicIdentifier logicID,
                                     boolean isVersionLatest);

    public InputStream getBackgroundViewSymbol(String libReferenceName, String version,
                                               GraphicIdentifier identifier);

    public boolean isEquipmentViewLarge(String libReferenceName, String version,
                                        GraphicIdentifier identifier);

    public CcnProperties getCcnProperties(Equipment equipment);
    public CcnProperties getCcnProperties(ICE ice);
    public CcnProperties getCcnProperties(EngineeringOption option);

    /**
     * FileConnectionPool passes the pic type resolved by GetCcnProperties.getRealPicType, except
     * in getPlainEquipment, and when collecting CCN properties treats null or empty as no matching
     * equipment.
     */
    public List<Equipment> getEquipmentFromPicType(String picType, Locale locale);

    public List<Element> getEquipmentInfoFromPicType(String picType);

    public List<Element> getDiscoverableEquipment();

    /**
     * FileConnectionPool opens every connection in openConnections after any rescan and closes
     * them in closeConnections, logging a close failure per connection.
     */
    public void open() throws SalConnectionException;

    public void close() throws SalConnectionException;

    public List<Attachment> getAttachments(String referenceName, String version);

    public LonMapping getLonMapping(String equipmentReferenceName, String language, String equipmentVersion) throws Exception;

    Driver getDriver(String driverFileName, String nameData, String equipmentVersion);

    /**
     * FileConnectionPool compares the results of several connections with Driver.compareTo and
     * reads null as no such driver.
     */
    public Driver getLatestDriverByName(String driverName);

    public Element getConnectionInfoAsXML();

    /**
     * FileConnectionPool's getLibraryNames reads the unique SAL identifier from this info.
     */
    public ConnectionInfo getConnectionInfo();

    public ICE createGlobalIceFromDefinition(Equipment equipment, String definition);

    public boolean isLocaleSupported(Locale locale);

    ParseFile getParseFile(String parseFileName, String version);

    /**
     * FileConnectionPool concatenates these across connections.
     */
    List<ParseFile> getParseFiles();

    public boolean supportsOdtFileGeneration();

    /**
     * Kind of connection, written as its lower-case reference name.
     */
    enum Type {
        DATABASE("database"),
        FILE("file");

        private String referenceName;

        Type(String referenceName) {
            this.referenceName = referenceName;
        }

        public String toString() {
            return referenceName;
        }

        /**
         * Exact, case-sensitive inverse of toString: "file" gives FILE, while "File" or null gives
         * null.
         */
        public static Type getType(String referenceName) {
            if ("database".equals(referenceName)) {
                return DATABASE;
            } else if ("file".equals(referenceName)) {
                return FILE;
            } else {
                return null;
            }
        }
    }

}
