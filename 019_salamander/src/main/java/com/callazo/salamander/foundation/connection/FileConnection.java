/*
 * Opens a SAL library archive and serves its equipment definitions, menus, templates, graphics,
 * logic, drivers, attachments and CCN data. The constructor only checks that the file exists.
 * initializeConnection must run before nearly every other method, because it creates the archive
 * data format, reads file_info.xml into a FileInfo and checks the version, license and file name.
 * Most lookups follow one path: read an XML entry through getEntryAsStream, parse it with
 * Dom4JUtility, pick elements by XPath, then open the resource named by an element's path plus
 * name. Many lookups catch their own exceptions, print the stack trace and return null or an empty
 * list rather than throwing.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.salamander.ClassificationSet;
import com.callazo.green.common.salamander.EquipmentGroup;
import com.callazo.green.common.salamander.EquipmentItem;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.green.common.salamander.ccn.CcnPropertiesUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.datastore.factory.BacviewAlarmFactory;
import com.callazo.salamander.foundation.datastore.factory.EquipmentFactory;
import com.callazo.salamander.foundation.datastore.factory.MenuFactory;
import com.callazo.salamander.foundation.datastore.factory.ProjectFactory;
import com.callazo.salamander.foundation.datastore.factory.xml.XmlICEFactory;
import com.callazo.salamander.foundation.project.Attachment;
import com.callazo.salamander.foundation.project.BacviewAlarm;
import com.callazo.salamander.foundation.project.BacviewScreen;
import com.callazo.salamander.foundation.project.CustomEquipment;
import com.callazo.salamander.foundation.project.Driver;
import com.callazo.salamander.foundation.project.EngineeringOption;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.Link;
import com.callazo.salamander.foundation.project.LonMapping;
import com.callazo.salamander.foundation.project.ParseFile;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.xml.reader.EquipmentReader;
import com.callazo.salamander.foundation.types.Protocol;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.TemplateName;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;
import com.callazo.salamander.foundation.units.LogicUnit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Abstraction to a file (source) of equipment.
 */

public class FileConnection implements SalConnection, DataStoreConstants {

    public static final String SAL_FILE_EXTENSION = ".sal";
    /**
     * Parsed with the same yyyyMMdd pattern as the library's version entry, so the check compares
     * calendar dates rather than strings. A library whose version parses to an earlier date is
     * refused.
     */
    public static final String MINIMUM_SUPPORTED_VERSION = "20080102";

    /**
     * Stays null until initializeConnection replaces it with an archive format attached to
     * salFile. Every entry read goes through it, so entry lookups need an initialized connection.
     */
    private SalFileDataFormat dataFormat = null;

    /**
     * Existence is checked once, in the constructor. initializeConnection also compares its name
     * against the file name recorded inside the library.
     */
    private File salFile = null;

    /**
     * Set by initializeConnection. It supplies the licensed library list and the UI type, and it
     * is handed to the equipment, ICE and menu factories.
     */
    private SalPreferences salPreferences;
    /**
     * Built once by initializeFileInfo and reused on later initialization attempts. While it is
     * null, getConnectionInfo returns null and toString falls back to the bare file name.
     */
    private FileInfo fileInfo;
    /**
     * Becomes true only after every check in initializeConnection passes. Any later call then
     * returns at once, so preferences passed to a second call are ignored.
     */
    private boolean initialized = false;

    private static final CJTrace trace = new CJTrace(FileConnection.class);
    /**
     * Resolved from the sal_id attribute during initializeFileInfo. getEquipmentFromUserData
     * compares saved equipment against its id.
     */
    private Sal sal;

    /**
     * Opens nothing. Callers must still call initializeConnection before reading entries.
     */
    public FileConnection(File file) throws SalConnectionException {
        salFile = file;
        if (!salFile.exists())
            throw new SalConnectionException("Unable to establish a connection. Sal file " + salFile.getAbsolutePath() + " does not exist.");
    }

   /**
    * Initializes and validates the connection info.
    *
    * @throws SalConnectionException      on error 
    */
    private void initializeFileInfo() throws SalConnectionException {

        /* -------------------------------------------------------------------------------------------------------------
         * Validate the entry is not before the root sal version 20080102
         */ 
        String version = getSalFileInfoValue("version");
        // The version comes from the value attribute of the required version element. The same
        // formatter parses the minimum constant below, so both dates use one pattern.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

        Date versionDate;
        try {
            // Text that does not fit yyyyMMdd becomes a SalConnectionException that names the
            // file.
            versionDate = dateFormat.parse(version);
        } catch (ParseException e) {
            throw new SalConnectionException("The version for library - " + salFile.getName() + " could not be determined.");
        }

        try {
            Date currentVersion = dateFormat.parse(MINIMUM_SUPPORTED_VERSION);
            // before() is strict, so a library whose version equals the minimum is accepted and
            // only strictly earlier versions are refused.
            if (versionDate.before(currentVersion)) {
                // The archive attached by initializeConnection is closed before the refusal is
                // thrown. A failure to close is swallowed so that the version error is what
                // reaches the caller.
                try {
                    // Close the connection
                    close();
                } catch (SalConnectionException e) {
                    // Ignore
                }
                throw new SalConnectionException("The library, " + salFile.getName() + ", is an older version and does not meet the minimum requirements.");
            }
        } catch (Exception e) {
            // The catch-all also catches the refusal thrown just above. Rethrowing it unchanged
            // keeps its "older version" message from being replaced by the generic one.
            if (e instanceof SalConnectionException)
                throw (SalConnectionException)e;
            // Any other failure in this block closes the archive and is reported as an
            // undetermined version.
            try {
                // Close the connection
                close();
            } catch (SalConnectionException e1) {
                //ignore
            }
            throw new SalConnectionException("The version for library - " + salFile.getName() + " could not be determined.");
        }

        /* -------------------------------------------------------------------------------------------------------------
         * Get connection info
         */ 
        Date timeStamp;
        // These three come from file_info elements through getSalFileInfoValue, which throws when
        // an element is missing, so they are required. Values read through getSalAttributeValue
        // are null when absent and are treated as optional.
        String timestampAsString = getSalFileInfoValue("timestamp");
        String sal_file_name = getSalFileInfoValue("sal_file_name");
        String user_appended = getSalFileInfoValue("appended_text");
        String sal_id = getSalAttributeValue("sal_id");
        String sal_name = getSalAttributeValue("sal_name");
        String vendor = getSalAttributeValue("vendor_name");
        String view_type = getSalAttributeValue("preferred_view_type");

        sal = Sal.getSalFromId(sal_id);

        // When the supported_protocol attribute is absent, null is passed to Protocol.fromString.
        Protocol supported_protocol = Protocol.fromString(getSalAttributeValue("supported_protocol"));

        // Boolean.parseBoolean returns false for null and for anything other than "true" in any
        // case, so every missing flag attribute reads as false.
        boolean support_bacview_html = Boolean.parseBoolean(getSalAttributeValue("support_bacview_html"));
        boolean remove_equipment_preview = Boolean.parseBoolean(getSalAttributeValue("remove_equipment_preview"));
        boolean lock_view = Boolean.parseBoolean(getSalAttributeValue("lock_view"));
        boolean size_graphic_on_background = Boolean.parseBoolean(getSalAttributeValue("size_graphic_on_background"));
        boolean does_not_allow_custom_points = Boolean.parseBoolean(getSalAttributeValue("does_not_allow_custom_points"));
        boolean enable_trend_historian = Boolean.parseBoolean(getSalAttributeValue("enable_trend_historian"));
        boolean save_as_pre_five_zero_version = Boolean.parseBoolean(getSalAttributeValue("save_as_pre_five_zero_version"));
        boolean show_equipment_version_in_menu = Boolean.parseBoolean(getSalAttributeValue("show_equipment_version_in_menu"));
        boolean show_restriction_levels = Boolean.parseBoolean(getSalAttributeValue("should_show_restriction_levels"));
        boolean include_version_in_file_names = Boolean.parseBoolean(getSalAttributeValue("add_version_to_filenames"));
        boolean is_post_mixed_systems = Boolean.parseBoolean(getSalAttributeValue("is_post_mixed_systems"));
        boolean supports_unit_conversion = Boolean.parseBoolean(getSalAttributeValue("supports_unit_conversion"));

        String lockEquipmentString = getSalAttributeValue("lock_equipment");
        // Kept as a three-state Boolean: null when lock_equipment is absent, and otherwise true or
        // false. This lets users of FileInfo tell "not set" apart from an explicit false.
        Boolean lock_equipment = lockEquipmentString != null ? Boolean.valueOf(Boolean.parseBoolean(lockEquipmentString)) : null;

        /* -------------------------------------------------------------------------------------------------------------
         * Set the permission vendor IDs
         */
        String permissionsVendorIdAsString = getSalAttributeValue("permissions_vendor_id");
        // An explicit permissions_vendor_id attribute takes priority. When it is absent, the
        // vendor set is built from vendor_name instead.
        SupportedVendors permissions_vendor_id;

        if (permissionsVendorIdAsString != null)
            permissions_vendor_id = new SupportedVendors(permissionsVendorIdAsString);
        else
            permissions_vendor_id = new SupportedVendors(vendor);

        // The raw attribute text is passed here, so it is null whenever the vendor_name fallback
        // was used.
        permissions_vendor_id.setMultipleActiveState(permissionsVendorIdAsString,true);

        // Stays null when the library declares no permissions_id attribute.
        PermissionsId permissions_id = null;
        String permissionsIdAsString = getSalAttributeValue("permissions_id");

        if (permissionsIdAsString != null)
            permissions_id = new PermissionsId(permissionsIdAsString);

        // The timestamp element holds milliseconds since the epoch, so "1000" yields one second
        // past the epoch. Non-numeric text throws an unchecked NumberFormatException that this
        // method does not catch.
        timeStamp = new Date(Long.parseLong(timestampAsString));

        // Each of these three helpers opens and parses file_info.xml again through
        // getNamedElement.
        List<Locale> locales = getSupportedLocales();
        Locale default_locale = getDefaultLocale();
        List<String> licenses = getSupportedLicenses();

        // The argument order must match the FileInfo constructor exactly. Many of the parameters
        // are consecutive booleans, so swapping two of them still compiles and silently exchanges
        // the flags.
        fileInfo = new FileInfo(versionDate, timeStamp, sal_id, sal_name, sal_file_name, vendor, view_type, user_appended, locales, default_locale, licenses,
                supported_protocol, support_bacview_html, remove_equipment_preview, lock_view, lock_equipment,
                size_graphic_on_background, does_not_allow_custom_points, enable_trend_historian, permissions_vendor_id,
                permissions_id,save_as_pre_five_zero_version, show_equipment_version_in_menu, show_restriction_levels,
                include_version_in_file_names, is_post_mixed_systems, supports_unit_conversion);
    }

    /**
     * The first locale child marked is_default="true", in document order, wins. When none is
     * marked or supported_locales is missing, Locale.ENGLISH is returned even if the library does
     * not list it as supported.
     */
    private Locale getDefaultLocale() throws SalConnectionException {
        Element supportedLocalesElement = getNamedElement("supported_locales");
        if (supportedLocalesElement != null) {
            @SuppressWarnings({"unchecked"})
            List<Element> locales = supportedLocalesElement.elements("locale");

            for (Element localeElement : locales) {
                String localeId = localeElement.attributeValue("value");
                boolean isDefault = Boolean.parseBoolean(localeElement.attributeValue("is_default"));
                if (isDefault) {
                    return LanguageManager.createLocaleFromString(localeId);
                }
            }
        }

        return Locale.ENGLISH;
    }

    /**
     * Collects the value attribute of each license child. If supported_licenses is missing, the
     * list is empty, and salFileNotSupported then rejects the library for any preference list.
     */
    private List<String> getSupportedLicenses() throws SalConnectionException {
        List<String> supportedLicenses = new ArrayList<String>();
        Element supportedLicensesElement = getNamedElement("supported_licenses");
        if (supportedLicensesElement != null) {
            // dom4j returns a raw List here, so each item is cast to Element as it is read.
            List licenses = supportedLicensesElement.elements("license");

            for (Object license1 : licenses) {
                Element element = (Element) license1;
                String license = element.attributeValue("value");
                supportedLicenses.add(license);
            }
        }
        return supportedLicenses;
    }

    /**
     * Builds one Locale per locale child, keeping document order and any duplicates.
     * isLocaleSupported later tests membership in exactly this list.
     */
    private List<Locale> getSupportedLocales() throws SalConnectionException {
        List<Locale> supportedLocales = new ArrayList<Locale>();
        Element supportedLocalesElement = getNamedElement("supported_locales");
        if (supportedLocalesElement != null) {
            @SuppressWarnings({"unchecked"})
            List<Element> locales = supportedLocalesElement.elements("locale");

            for (Element localeElement : locales) {
                String localeId = localeElement.attributeValue("value");
                supportedLocales.add(LanguageManager.createLocaleFromString(localeId));
            }
        }
        return supportedLocales;
    }

    /**
     * Does nothing once a call has succeeded. Otherwise the order is: close any prior archive,
     * store the preferences, attach a fresh archive, read the file info on the first attempt only,
     * check the license, then check the name. On failure the archive is closed and initialized
     * stays false, so a later call retries every step except the file-info read.
     */
    @Override
    public void  initializeConnection(SalPreferences salPreferences) throws SalConnectionException {
        if (initialized)
            return;

        // On the first call dataFormat is still null, so close does nothing. On a retry after a
        // failed attempt, it releases the archive left by that attempt.
        try {
            // call this first to make sure we are closed.
            close();
        } catch (SalConnectionException e) {
            if (trace.on)
                trace.error(e.getMessage());
        }

        // The preferences must be stored before salFileNotSupported reads their license list.
        this.salPreferences = salPreferences;
        dataFormat = new SalArchiveDataFormat();
        // Attaching must come before initializeFileInfo, because that method reads file_info.xml
        // through this format.
        dataFormat.attachFile(salFile);

        // The file info is built once per instance and survives failed attempts, because fileInfo
        // is never reset.
        if (fileInfo == null)
            initializeFileInfo();

        // The license check runs first, so a library that is both unlicensed and renamed is
        // reported as unlicensed.
        if (salFileNotSupported()) {
            try {
                // Close the connection
                close();
            } catch (SalConnectionException e) {
                if (trace.on)
                    trace.error(e.getMessage());
            }

            throw new SalConnectionException("This SAL library is NOT supported by the current license! : " +
                    salFile.getAbsolutePath());
        } else if (salFileNameChanged()) {
            try {
                // Close the connection
                close();
            } catch (SalConnectionException e) {
                if (trace.on)
                    trace.error(e.getMessage());
            }

            throw new SalConnectionException("ERROR: The file name for the SAL library should be '" +
                        fileInfo.getUniqueSalIdentifier() + "' but it has been changed to '" + salFile.getName() + "'");
        }

        if (trace.verbose) {
            String timeStamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS").format(new Date());
            trace.info("CONNECTION:  " + salFile.getName() + " established a successful connection at " + timeStamp);
        }

        // Set only on the success path. Every thrown error above leaves it false.
        initialized = true;
    }

    /**
     * File.getName includes the extension, so the recorded sal_file_name must include it too.
     */
    private boolean salFileNameChanged() {
        return !fileInfo.getUniqueSalIdentifier().equalsIgnoreCase(salFile.getName());
    }

    /**
     * Returns false as soon as any library id from the preferences appears in the file's license
     * list. For preferences ["A","B"] and licenses ["B"], "A" misses, "B" matches, and the library
     * is supported. An empty preference list always yields true.
     */
    private boolean salFileNotSupported() throws SalConnectionException {
        List<String> supportedList = salPreferences.getLicensePreferences().getSupportedLibraries();
        for (String supported : supportedList) {
            if (fileInfo.isSupported(supported))
                return false;
        }
        return true;
    }

    @Override
    public SalConnection.Type getConnectionType() {
        return SalConnection.Type.FILE;
    }

    /**
     * Returns the value attribute of a direct child of the file_info root. Any exception,
     * including a missing element, becomes a SalConnectionException that names the element.
     */
    private String getSalFileInfoValue(String elementName) throws SalConnectionException {
        try {
            Element element = getNamedElement(elementName);

            return element.attributeValue("value");
        } catch (Exception e) {           //catch null pointer
            throw new SalConnectionException("Element [" + elementName + "] does not exist for SAL - " + salFile.getName());
        }
    }

    /**
     * Re-reads and re-parses file_info.xml on every call, with no caching. The "./" path matches
     * only direct children of the root, and dom4j returns null when nothing matches, so callers
     * must handle a null element.
     */
    private Element getNamedElement(String elementName) throws SalConnectionException {
        InputStream fileInfoStream = getEntryAsStream("file_info.xml", false);
        Element fileInfoRoot = Dom4JUtility.loadXMLDocument(fileInfoStream);

        String xpath = "./" + elementName;
        try {
            return (Element) fileInfoRoot.selectSingleNode(xpath);
        } catch (Exception e) {
            throw new SalConnectionException("Library info object [" + elementName + "] is malformed or does not exist for file - " + salFile.getName());
        }
    }

    // ============================================================================ 
    // == ACCESS METHODS                                                           ==
    // ============================================================================ 

    @Override
    public ConnectionInfo getConnectionInfo() { 
        // Null until initializeConnection has built the file info.
        return fileInfo;
    }

    /**
     * Loads the equipment definition for the given type and version, then searches anywhere under
     * it for a global_ice_references ice with the given reference name. It returns null when there
     * is no match or when any step fails, and prints the failure.
     */
    @Override
    public ICE createGlobalIceFromDefinition(Equipment equipment, String globalICEReferenceName) {
        ICE ice = null;

        try {
            Element equipmentDefElement = getEquipmentAsElement(equipment.getType(), equipment.getVersion());

            String xpath = "descendant::global_ice_references/ice[@reference_name='" + globalICEReferenceName + "']";
            Element iceElement = (Element) equipmentDefElement.selectSingleNode(xpath);

            if (iceElement != null) {
                ice = XmlICEFactory.createICE(iceElement, equipment, salPreferences);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ice;
    }

    @Override
    public SalPreferences getSalPreferences() {
        return salPreferences;
    }

    /**
     * Reads a fresh copy of file_info.xml and returns the value of the first sal_attribute whose
     * name matches. It returns null when the entry or the attribute is missing, which is what
     * makes the optional attributes in initializeFileInfo possible.
     */
    @Override
    public String getSalAttributeValue(String attributeName) {
        String value = null;
        InputStream fileInfoStream = getEntryAsStream("file_info.xml", false);

        if (fileInfoStream != null) {
            Element fileInfoRoot = Dom4JUtility.loadXMLDocument(fileInfoStream);

            String xpath = "./sal_attributes/sal_attribute[@name='" + attributeName + "']";
            Node node = fileInfoRoot.selectSingleNode(xpath);
            if (node != null) {
                Element salAttributeElement = (Element) node;
                value = salAttributeElement.attributeValue("value");
            }
        }

        return value;
    }

    @Override
    public String getDataSource() {
        // Reads the path from the attached data format, so it needs an initialized connection.
        return dataFormat.getSalFile().getAbsolutePath();
    }

    @Override
    public Sal getSal() {
        return sal;
    }


    @Override
    public Project newProject(String name) throws Exception {
        // The blank project is built from the template/specproject entry. A temporary folder is
        // created only on this path, not in createProjectFromXML.
        InputStream xmlStream = getEntryAsStream("template/specproject" + dataFormat.getXMLExtension(), false);
        Project project = ProjectFactory.createProjectFromXML(name, xmlStream, this);
        project.createTempFolder();
        return project;
    }

    @Override
    public Project createProjectFromXML(String name, InputStream xmlStream) throws Exception {
        return ProjectFactory.createProjectFromXML(name, xmlStream, this);
    }

    @Override
    public List<EquipmentGroup> getEquipmentGroups() {
        InputStream xmlMenuStream = getEquipmentGroupsAsStream();
        Element menuElement = Dom4JUtility.loadXMLDocument(xmlMenuStream);
        // The menu entry is parsed on every call. The UI type from the preferences is passed to
        // the factory, and custom equipment is appended only for the SPEC UI type.
        List<EquipmentGroup> equipmentGroupList = MenuFactory.getEquipmentMenuFromDefinition(this, menuElement,
                salPreferences.getUiType());
        if (salPreferences.getUiType() == SalPreferences.UiType.SPEC)
            MenuFactory.addCustomEquipment(equipmentGroupList);

        return equipmentGroupList;
    }

    @Override
    public List<EquipmentGroup> getEquipmentGroups(ClassificationSet classificationSet, Locale locale) throws Exception {
        InputStream xmlMenuStream = getEquipmentGroupsAsStream();
        Element menuElement = Dom4JUtility.loadXMLDocument(xmlMenuStream);
        // Same as the overload above, but the classification set and locale are passed on to the
        // menu factory.
        List<EquipmentGroup> equipmentGroupList = MenuFactory.getEquipmentMenuFromDefinition(this, menuElement,
                classificationSet, locale, salPreferences.getUiType());
        if (salPreferences.getUiType() == SalPreferences.UiType.SPEC)
            MenuFactory.addCustomEquipment(equipmentGroupList);

        return equipmentGroupList;
    }

    @Override
    public InputStream getEquipmentGroupsAsStream() {
        // The menu entry name is "menu" plus the format's XML extension. This stream is reread by
        // getEquipment and getLatestVersionInfo as well.
        String entryName = "menu" + dataFormat.getXMLExtension();
        return getEntryAsStream(entryName, false);
    }

    public InputStream getDriverListAsStream() throws Exception {
        // This is the library-wide driver list used by getLatestDriverByName, separate from the
        // per-equipment driver elements.
        String entryName = "driver" + dataFormat.getXMLExtension();
        return getEntryAsStream(entryName, false);
    }

    @Override
    public Equipment getEquipment(String type, Locale locale) throws Exception {
        Equipment equipment;
        // The type "custom", in any case, yields a CustomEquipment without touching the archive.
        if ("custom".equalsIgnoreCase(type))
            equipment = new CustomEquipment();
        else {
            Element menuElement = Dom4JUtility.loadXMLDocument(getEquipmentGroupsAsStream());
            // Collects every menu item anywhere in the menu whose reference_name equals the type,
            // so the same type listed in several groups or versions is gathered together.
            String xpath = "descendant::menuitem[@reference_name='" + type + "']";

            @SuppressWarnings({"unchecked"})
            List<Element> menuElements = (List<Element>) menuElement.selectNodes(xpath);
            Element latestEquipmentElement = getLatestVersionMenuItem(menuElements);
            // No matching menu item means the type is not in this library.
            if (latestEquipmentElement == null)
                throw new Exception("Unable to create equipment " + type + ". Equipment not in sal file " + this.getDataSource());
            // Delegates to the versioned overload using the chosen item's own reference name and
            // version.
            equipment = getEquipment(latestEquipmentElement.attributeValue("reference_name"),
                    Dom4JUtility.getVersionFromSalElement(latestEquipmentElement), locale);

            if (equipment == null)
                throw new Exception("Unable to create equipment " + type + ". Equipment not in sal file " + this.getDataSource());

        }
        return equipment;
    }

    /**
     * Linear scan that keeps the first item and replaces it only when the kept version's compareTo
     * returns exactly -1 against a later one. For items X, Y and Z where Y's version compares
     * above X's and Z's does not compare above Y's, Y is returned. Ties keep the earlier item, and
     * an empty list returns null.
     */
    private Element getLatestVersionMenuItem(List<Element> menuElements) {
        Element latestMenuElement = null;
        for (Element menuElement : menuElements) {
            if (latestMenuElement == null)
                latestMenuElement = menuElement;
            else {
                EquipmentVersionHandler latestVersion = Dom4JUtility.getVersionFromSalElement(latestMenuElement);
                EquipmentVersionHandler thisVersion = Dom4JUtility.getVersionFromSalElement(menuElement);
                if (latestVersion.compareTo(thisVersion) == -1)
                    latestMenuElement = menuElement;
            }
        }
        return latestMenuElement;
    }

    @Override
    public Equipment getEquipment(String type, EquipmentVersionHandler versionHandler, Locale locale) throws Exception {
        Equipment equipment;

        if ("custom".equalsIgnoreCase(type))
            equipment = new CustomEquipment();
        else {
            // The full version string is passed on, but getEquipmentAsStream reduces it to its
            // minor version when choosing the entry.
            Element equipmentDefElement = getEquipmentAsElement(type, versionHandler.getFullVersion());
            equipment = EquipmentFactory.createEquipmentFromDefinition(equipmentDefElement, this, salPreferences, locale);
        }

        return equipment;
    }

    @Override
    public InputStream getEquipmentAsStream(String type, String version) throws Exception {
        // The entry name is the type, an underscore, the minor version and the XML extension.
        // Every full version that shares a minor version therefore reads the same definition
        // entry.
        String minorVersion = (new EquipmentVersionHandler(version)).getMinorVersion();
        return getEntryAsStream(type + "_" + minorVersion + dataFormat.getXMLExtension(), false);
    }

    /**
     * Rebuilds saved equipment from a stored element. The element's sal_id must match this
     * library, its locale must be one the library lists, and the type is then resolved either to
     * the newest version or to the recorded one. Finally, EquipmentReader copies the stored data
     * onto that fresh instance.
     */
    @Override
    public Equipment getEquipmentFromUserData(Element equipmentElement, boolean getLatestVersion) throws Exception {
        String type = equipmentElement.attributeValue("type");

        String salId = equipmentElement.attributeValue("sal_id");
        if (!salId.equals(getSal().getId()))
            throw new SalException("Equipment was not created from this sal file.");

        EquipmentVersionHandler versionHandler = Dom4JUtility.getVersionFromSalElement(equipmentElement);

        // When the locale attribute is absent, it defaults to the string form of Locale.ENGLISH.
        Locale locale = LanguageManager.createLocaleFromString(equipmentElement.attributeValue("locale", Locale.ENGLISH.toString()));

        if (!isLocaleSupported(locale))
            throw new UnsupportedLocaleException("The locale \"" + locale.getDisplayName() + "\" is not supported by the current library.");

        // With getLatestVersion set, the recorded version is ignored and the newest menu version
        // is used, so the stored data is read into the newer definition.
        Equipment equipmentInstance =
                getLatestVersion
                ? getEquipment(type, locale)
                : getEquipment(type, versionHandler, locale);

        EquipmentReader reader = new EquipmentReader(equipmentElement, equipmentInstance);
        reader.execute();

        return equipmentInstance;
    }

    // ================================================== 
    // HELPER METHODS
    // ================================================== 

    public Element getEquipmentAsElement(String type, String version) throws Exception {
        // Each call reads and parses the definition entry again. Methods that call it repeatedly,
        // such as getLogicSymbol, parse the same entry more than once.
        InputStream equipmentStream = getEquipmentAsStream(type, version);
        return Dom4JUtility.loadXMLDocument(equipmentStream);
    }

    @Override
    public EquipmentVersionHandler getLatestVersionInfo(String equipmentType) throws Exception {
        // Stays null for the "custom" type, which has no menu entry.
        EquipmentVersionHandler versionHandler = null;

        if (!"custom".equalsIgnoreCase(equipmentType)) {
            Element menuElement = Dom4JUtility.loadXMLDocument(getEquipmentGroupsAsStream());
            // Uses the same menu search as getEquipment(type, locale), so both methods agree on
            // which version counts as the latest.
            String xpath = "descendant::menuitem[@reference_name='" + equipmentType + "']";

            @SuppressWarnings({"unchecked"})
            List<Element> menuElements = menuElement.selectNodes(xpath);
            Element latestEquipmentElement = getLatestVersionMenuItem(menuElements);

            versionHandler = Dom4JUtility.getVersionFromSalElement(latestEquipmentElement);
        }

        return versionHandler;
    }

    @Override
    public PointList getPointList(String equipmentReferenceName, String equipmentVersion,
                                          String iceReferenceName, String optionReferenceName) {
        return null;
    }

    @Override
    public String getSequenceText(String equipmentReferenceName, String equipmentVersion,
                                            String iceReferenceName, String optionReferenceName) {
        return null;
    }

    @Override
    public String getConfigurationText(String equipmentReferenceName, String equipmentVersion,
                                                 String iceReferenceName, String optionReferenceName, boolean isGlobal) {
        return null;
    }

    @Override
    public String getHelpText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName,
                                        String optionReferenceName, boolean isGlobal) {
        return null;
    }

    @Override
    public String getProgramSpecText(String equipmentReferenceName, String equipmentVersion,
                                               String iceReferenceName, String optionReferenceName, boolean isGlobal) {
        return null;
    }

    @Override
    public String getBacviewText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName,
                                           String optionReferenceName, String screenName) {
        return null;
    }

    @Override
    public List<BacviewAlarm> getBacviewAlarms(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName) {
        // Alarms are read from the bacview_alarms direct child of the equipment definition. The
        // method returns an empty list when there are none or when loading fails.
        List<BacviewAlarm> bacviewAlarms = new ArrayList<BacviewAlarm>();
        try {
            Element equipmentDefElement = getEquipmentAsElement(equipmentReferenceName, equipmentVersion);
            Element alarmsElement = equipmentDefElement.element("bacview_alarms");
            if (alarmsElement != null) {
                List<Element> bacviewAlarmElements = alarmsElement.selectNodes("bacview_alarm");
                if (bacviewAlarmElements != null)
                    bacviewAlarms = BacviewAlarmFactory.createBacviewAlarmsFromXML(bacviewAlarmElements);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bacviewAlarms;
    }

    @Override
    public List<BacviewScreen> getBacviewScreens(String equipmentReferenceName, String version) {
        // Screens are deduplicated by name, ignoring case, and the first occurrence wins together
        // with its system flag. If "Main" marked as a system screen is followed by "MAIN" not
        // marked, one system screen named "Main" is kept.
        List<BacviewScreen> bacviewScreens = new Vector<BacviewScreen>();
        try {
            Element equipmentDefElement = getEquipmentAsElement(equipmentReferenceName, version);
            Element screensElement = equipmentDefElement.element("bacview_screens");
            if (screensElement != null) {
                List<Element> bacviewScreenElements = screensElement.selectNodes("bacview_screen");

                for (Element bacviewScreenElement : bacviewScreenElements) {
                    String screenName = bacviewScreenElement.attributeValue("screen_name");
                    boolean isSytemScreen = StringUtility.stringToBoolean(bacviewScreenElement.attributeValue("is_system_screen"));
                    if (!isScreenNamePresent(screenName, bacviewScreens))
                        bacviewScreens.add(new BacviewScreen(screenName, isSytemScreen));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bacviewScreens;
    }

    /**
     * Linear, case-insensitive search over the screens collected so far.
     */
    private boolean isScreenNamePresent(String screenName, List<BacviewScreen> bacviewScreens) {
        for (BacviewScreen bacviewScreen : bacviewScreens) {
            if (screenName.equalsIgnoreCase(bacviewScreen.getName()))
                return true;
        }
        return false;
    }

    @Override
    public List<EngineeringOption> getEngineeringOptions(String equipmentReferenceName, String equipmentVersion, String iceReferenceName) {
        return null;
    }

    @Override
    public List<Link> getLinks(String equipmentReferenceName, String equipmentVersion, String iceReferenceName) {
        return null;
    }

    @Override
    public Element getXmlTemplate(String templateName) {
        // The entry is "template/", the name and the format's XML extension, parsed to its root
        // element.
        String resourceName = "template/" + templateName + dataFormat.getXMLExtension();
        InputStream xmlStream = getEntryAsStream(resourceName, false);
        return Dom4JUtility.loadXMLDocument(xmlStream);
    }

    @Override
    public InputStream getTemplate(String templateName, TemplateDef.Type type) {
        // Unlike getXmlTemplate, the extension is the string form of the template type after a
        // dot, not the format's XML extension.
        String resourceName = "template/" + templateName + "." + type;
        return getEntryAsStream(resourceName, false);
    }

    /**
     * Looks for the schematic with the base identifier and the requested type among the schematics
     * children. Path and name are joined with no separator, so the path must end with one. A
     * missing schematic element ends in the catch and a null return.
     */
    @Override
    public InputStream getSchematicAsStream(String equipmentType, String equipmentVersion, SchematicType schematicType) {
        try {
            Element  equipmentElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            if (equipmentElement == null)
                return null;
            Element schematicsElement = equipmentElement.element("schematics");
            if (schematicsElement == null)
                return null;
            String xpath = "schematic[@identifier='" + SchematicIdentifier.base + "'" +
                    " and @type='" + schematicType + "']";
            Element schematicElement = (Element) schematicsElement.selectSingleNode(xpath);
            String resourceName = schematicElement.attributeValue("path") + schematicElement.attributeValue("name");
            return getEntryAsStream(resourceName, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole resource into bytes and then closes the stream. It returns null when the
     * element or entry is missing or reading fails.
     */
    @Override
    public byte[] getBacviewFile(String equipmentType, String equipmentVersion, BacviewFileIdentifier identifier) {
        byte[] fileBytes = null;
        try {
            Element bacviewFileElement = getBacviewFileElement(equipmentType, equipmentVersion, identifier);
            if (bacviewFileElement != null) {
                String resourceName = bacviewFileElement.attributeValue("path") +
                        bacviewFileElement.attributeValue("name");
                InputStream inStream = getEntryAsStream(resourceName, true);
                if (inStream != null) {
                    fileBytes = StringUtility.getBytesFromInputStream(inStream);
                    inStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileBytes;
    }

    /**
     * Follows the same path-plus-name read as getBacviewFile, but with equipment_touch elements.
     */
    @Override
    public byte[] getEquipmentTouch(String equipmentType, String equipmentVersion, EquipmentTouchIdentifier identifier) {
        byte[] fileBytes = null;
        try {
            Element equipmentTouchElement = getEquipmentTouchElement(equipmentType, equipmentVersion, identifier);
            if (equipmentTouchElement != null) {
                String resourceName = equipmentTouchElement.attributeValue("path") +
                        equipmentTouchElement.attributeValue("name");
                InputStream inStream = getEntryAsStream(resourceName, true);
                if (inStream != null) {
                    fileBytes = StringUtility.getBytesFromInputStream(inStream);
                    inStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileBytes;
    }

    @Override
    public List<LogicUnit> getLogicUnits(String equipmentType, String equipmentVersion,
                                   String iceReferenceName, boolean isGlobal) {
        // Unlike most lookups here, this method has no catch of its own. The logic_unit child of
        // the ICE element is handed to LogicUnit.loadLogicUnits.
        Element iceElement = getIceElement(equipmentType, equipmentVersion, iceReferenceName, isGlobal);

        Element unitsElement = iceElement.element("logic_unit");
        return LogicUnit.loadLogicUnits(unitsElement);
    }

    /**
     * Relative XPaths match only ICEs under an ice_category direct child of the equipment root,
     * or, when isGlobal is set, under the global_ice_references direct child. It returns null when
     * nothing matches or loading fails.
     */
    private Element getIceElement(String equipmentType, String equipmentVersion,
            String iceReferenceName, boolean isGlobal) {

        Element iceElement = null;
        try {
            Element  equipmentElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            String xpathExpression = "ice_category/ice[@reference_name='" + iceReferenceName + "']";
            if (isGlobal)
                xpathExpression = "global_ice_references/ice[@reference_name='" + iceReferenceName + "']";

            iceElement = (Element) equipmentElement.selectSingleNode(xpathExpression);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return iceElement;
    }

    @Override
    public Element getLogicAsXML(String equipmentType, String equipmentVersion,
                                              String iceReferenceName, String optionReference, LogicIdentifier identifier, boolean isGlobal) {
        Element logicElement = null;
        // Parses the stream from getLogicSymbol, and returns null when no logic resource was
        // found.
        InputStream logicStream = getLogicSymbol(equipmentType, equipmentVersion, iceReferenceName, optionReference, identifier, isGlobal);
        if (logicStream != null)
            logicElement = Dom4JUtility.loadXMLDocument(logicStream);

        return logicElement;
    }

    /**
     * Precedence is option logic first, then ICE logic, then equipment logic. With option "" and
     * ICE "fan", the fan ICE's logics are searched. With an option that has no matching logic, the
     * search falls back to the ICE. Only when both names are empty is the equipment root searched.
     */
    @Override
    public InputStream getLogicSymbol(String equipmentType, String equipmentVersion,
                                                String iceReferenceName, String optionReferenceName, LogicIdentifier identifier, boolean isGlobal) {
        InputStream inStream = null;
        Element logicElement = null;
        try {
            Element iceElement = getIceElement(equipmentType, equipmentVersion, iceReferenceName, isGlobal);

            // Both reference names must be non-null, because their lengths are read directly.
            if (optionReferenceName.length() > 0) {
                String optionXpath = "descendant::options/option[@reference_name='" + optionReferenceName + "']/" +
                        "logics/logic[@identifier='" + identifier + "']";
                logicElement = (Element) iceElement.selectSingleNode(optionXpath);
            }

            if (logicElement == null && iceReferenceName.length() > 0) {
                String iceXpath = "logics/logic[@identifier='" + identifier + "']";
                logicElement = (Element) iceElement.selectSingleNode(iceXpath);
            }

            // This branch runs only when both names are empty, so the ICE lookup above found
            // nothing to search and the equipment root is used instead.
            if (iceReferenceName.length() == 0 && optionReferenceName.length() == 0) {
                Element  equipmentElement = getEquipmentAsElement(equipmentType, equipmentVersion);
                String equipmentXpath = "logics/logic[@identifier='" + identifier + "']";
                logicElement = (Element) equipmentElement.selectSingleNode(equipmentXpath);
            }

            if (logicElement != null) {
                // The resource name is path plus name, opened as an engineering file.
                String resourceName = logicElement.attributeValue("path") +
                logicElement.attributeValue("name");
                inStream = getEntryAsStream(resourceName, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inStream;
    }

    /**
     * Checks only the base logic at the equipment root. It is true when that logic's file name
     * ends in ".equipment", and false when there is no such logic or loading fails.
     */
    @Override
    public boolean isEquipmentLogicADotEquipment(String equipmentType, String equipmentVersion) {
        try {
            LogicIdentifier identifier = LogicIdentifier.base;
            Element  equipmentElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            String equipmentXpath = "logics/logic[@identifier='" + identifier + "']";
            Element logicElement = (Element) equipmentElement.selectSingleNode(equipmentXpath);
            if (logicElement == null)
                return false;
            return logicElement.attributeValue("name").endsWith(".equipment");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * It is true when the matching root-level graphic's file name ends in ".view", and false when
     * the graphic is missing or loading fails.
     */
    @Override
    public boolean isEquipmentGraphicADotView(String equipmentType, String equipmentVersion, GraphicIdentifier identifier) {
        try {
            Element  equipmentElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            String equipmentXpath = "graphics/graphic[@identifier='" + identifier + "']";
            Element graphicElement = (Element) equipmentElement.selectSingleNode(equipmentXpath);
            if (graphicElement == null)
                return false;
            return graphicElement.attributeValue("name").endsWith(".view");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null option reference skips the option search entirely. An empty string still runs the
     * option XPath. When no option graphic is found, the ICE's own graphics with the same
     * identifier are used.
     */
    @Override
    public InputStream getViewSymbol(String equipmentType, String equipmentVersion,
                                               String iceReferenceName, String optionReference, GraphicIdentifier identifier, boolean isGlobal) {
        InputStream inStream = null;
        Element graphicElement = null;
        try {
            Element iceElement = getIceElement(equipmentType, equipmentVersion, iceReferenceName, isGlobal);
            String iceXpath = "graphics/graphic[@identifier='" + identifier + "']";
            String optionXpath = "descendant::options/option[@reference_name='" + optionReference + "']/" +
                    "graphics/graphic[@identifier='" + identifier + "']";


            if (optionReference != null)
                graphicElement = (Element) iceElement.selectSingleNode(optionXpath);

            if (graphicElement == null)
                graphicElement = (Element) iceElement.selectSingleNode(iceXpath);

            if (graphicElement != null) {
                String resourceName = graphicElement.attributeValue("path") +
                        graphicElement.attributeValue("name");
                inStream = getEntryAsStream(resourceName, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return inStream;
    }

    /**
     * Searches only the graphics direct child of the equipment root, not any ICE. It returns null
     * when either element is missing or loading fails.
     */
    @Override
    public InputStream getBackgroundViewSymbol(String equipmentType, String equipmentVersion, GraphicIdentifier identifier) {
        InputStream inStream = null;
        try {
            Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            Element graphicsElement = equipmentDefElement.element("graphics");
            if (graphicsElement != null) {
                String xpath = "graphic[@identifier='" + identifier + "']";
                Element graphicElement = (Element) graphicsElement.selectSingleNode(xpath);
                if (graphicElement != null) {
                    String resourceName = graphicElement.attributeValue("path") +
                            graphicElement.attributeValue("name");
                    inStream = getEntryAsStream(resourceName, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inStream;
    }

    @Override
    public boolean isEquipmentViewLarge(String equipmentType, String equipmentVersion, GraphicIdentifier identifier) {
        // Defaults to true. It only becomes false when the graphics element exists and a matching
        // graphic carries a large_size attribute that reads as false.
        boolean isLarge = true;
        try {
            Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            Element graphicsElement = equipmentDefElement.element("graphics");
            if (graphicsElement != null) {
                // The absolute path matches graphic elements that are children of any child of the
                // document root, not only those under graphics.
                String xpath = "/*/*/graphic[@identifier='" + identifier + "']";
                Element graphicElement = (Element) equipmentDefElement.selectSingleNode(xpath);
                if (graphicElement != null) {
                    isLarge = Dom4JUtility.attributeValueAsBoolean(graphicElement, "large_size");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLarge;
    }

    @Override
    public CcnProperties getCcnProperties(Equipment equipment) {
        // A definition without ccn_properties still yields an empty CcnProperties through the
        // static helper. Null comes back only when loading the definition fails.
        CcnProperties myCCNProperties = null;
        try {
            Element equipmentDefElement = getEquipmentAsElement(equipment.getType(), equipment.getVersion());
            if (equipmentDefElement != null) {
                Element ccnPropertiesElement = equipmentDefElement.element("ccn_properties");
                myCCNProperties = getCcnProperties(ccnPropertiesElement);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return myCCNProperties;
    }

    @Override
    public CcnProperties  getCcnProperties(ICE ice) {
        String equipmentType = ice.getEquipment().getType();
        String equipmentVersion = ice.getEquipment().getVersion();

        return getCcnICEProperties(equipmentType, equipmentVersion, ice.getReferenceName(), ice.isGlobalIce());

    }

    /**
     * Reads three levels: the ICE, its parent (an ice_category, or global_ice_references for a
     * global ICE) and that parent's parent, the equipment root. Any level without ccn_properties
     * contributes an empty CcnProperties. The levels go to applyOverrides from broadest to
     * narrowest, with no option level.
     */
    private CcnProperties  getCcnICEProperties(String equipmentType, String equipmentVersion,
            String iceReferenceName, boolean isGlobal) {

        Element iceElement = getIceElement(equipmentType, equipmentVersion, iceReferenceName, isGlobal);

        // extract ice properties
        Element ccnPropertiesElement = iceElement.element("ccn_properties");
        CcnProperties iceProperties = getCcnProperties(ccnPropertiesElement);

        // extract ice category properties
        Element iceCategoryElement = iceElement.getParent();
        ccnPropertiesElement = iceCategoryElement.element("ccn_properties");
        CcnProperties iceCategoryProperties = getCcnProperties(ccnPropertiesElement);

        // extract equipment properties
        Element equipmentElement = iceCategoryElement.getParent();
        ccnPropertiesElement = equipmentElement.element("ccn_properties");
        CcnProperties equipmentProperties = getCcnProperties(ccnPropertiesElement);

        return CcnPropertiesUtility.applyOverrides(equipmentProperties, iceCategoryProperties, iceProperties, null);

    }

    /**
     * Returns null when the option has no ICE. Otherwise the option is found anywhere under its
     * ICE, and its properties are combined with the ICE's already-merged equipment, category and
     * ICE properties.
     */
    @Override
    public CcnProperties getCcnProperties(EngineeringOption engineeringOption) {
        CcnProperties myCCNProperties = null;

        ICE ice = engineeringOption.getIce();
        if (ice != null) {
            String equipmentType = ice.getEquipment().getType();
            String equipmentVersion = ice.getEquipment().getVersion();

            Element iceElement = getIceElement(equipmentType, equipmentVersion, ice.getReferenceName(), ice.isGlobalIce());

            // extract option properties
            String xpathExpression = "descendant::option[@reference_name='" + engineeringOption.getReferenceName() + "']";
            Element optionElement = (Element) iceElement.selectSingleNode(xpathExpression);
            // Stays null when the option element is not found, so only the merged ICE properties
            // reach applyOverrides.
            CcnProperties optionProperties = null;
            if (optionElement != null) {
                Element ccnPropertiesElement = optionElement.element("ccn_properties");
                optionProperties = getCcnProperties(ccnPropertiesElement);
            }

            // extract ice properties
            CcnProperties iceProperties = getCcnICEProperties(equipmentType, equipmentVersion, ice.getReferenceName(), ice.isGlobalIce());

            myCCNProperties = CcnPropertiesUtility.applyOverrides(null, null, iceProperties, optionProperties);

        }

        return myCCNProperties;
    }

    /**
     * Builds one equipment per discovery entry, using that entry's own recorded version. Any
     * exception is swallowed without a trace, and whatever was collected before it is returned.
     */
    @Override
    public List<Equipment> getEquipmentFromPicType(String picType, Locale locale) {
        List<Equipment> equipmentList = new ArrayList<Equipment>();

        try {
            List<Element> equipmentInfoElements = getEquipmentInfoFromPicType(picType);
            if (equipmentInfoElements != null) {
                for (Element equipmentInfoElement : equipmentInfoElements) {
                    String referenceName = equipmentInfoElement.attributeValue("reference_name");
                    EquipmentVersionHandler versionHandler = Dom4JUtility.getVersionFromSalElement(equipmentInfoElement);

                    Equipment equipment = getEquipment(referenceName, versionHandler, locale);
                    if (equipment != null)
                        equipmentList.add(equipment);
                }
            }
        } catch (Exception e) {
        }
        return equipmentList;
    }

    @Override
    public List<Element> getEquipmentInfoFromPicType(String picType) {
        // Null, not an empty list, when the discovery entry is absent or the lookup fails.
        List<Element> equipmentElement = null;
        try {
            String ccnAutoDiscovery = "ccn_autodiscovery" + dataFormat.getXMLExtension();
            InputStream fileInfoStream = getEntryAsStream(ccnAutoDiscovery, false);
            if (fileInfoStream != null) {
                Element ccnAutoDiscoveryElement = Dom4JUtility.loadXMLDocument(fileInfoStream);

                // The pic type is upper-cased before matching, so "abc" matches pic_type="ABC",
                // but a lower-case attribute in the discovery file would never match.
                String xpathExpression = "descendant::equipment[@pic_type='" + picType.toUpperCase() + "']";

                equipmentElement = (List<Element>) ccnAutoDiscoveryElement.selectNodes(xpathExpression);
            }
        } catch (Exception e) {
        }
        return equipmentElement;
    }

    @Override
    public List<Element> getDiscoverableEquipment() {
        // Null when the discovery entry is absent. Only equipment elements that are direct
        // children of its root are returned.
        List<Element> equipmentElement = null;
        try {
            String ccnAutoDiscovery = "ccn_autodiscovery" + dataFormat.getXMLExtension();
            InputStream fileInfoStream = getEntryAsStream(ccnAutoDiscovery, false);
            if (fileInfoStream != null) {
                Element ccnAutoDiscoveryElement = Dom4JUtility.loadXMLDocument(fileInfoStream);

                equipmentElement = (List<Element>) ccnAutoDiscoveryElement.selectNodes("equipment");

            }
        } catch (Exception e) {
        }
        return equipmentElement;
    }

    /**
     * A null element gives a default CcnProperties. Otherwise the seven attributes are copied as
     * text, and any attribute that is missing comes through as null.
     */
    public static CcnProperties getCcnProperties(Element ccnPropertiesDef) {
        CcnProperties myCcnProperties;
        if (ccnPropertiesDef == null)
            myCcnProperties = new CcnProperties();
        else {
            String picType = ccnPropertiesDef.attributeValue("pic_type");
            String tableType = ccnPropertiesDef.attributeValue("table_type");
            String tableName = ccnPropertiesDef.attributeValue("table_name");
            String pointName = ccnPropertiesDef.attributeValue("point_name");
            String data = ccnPropertiesDef.attributeValue("data");
            String hashCode = ccnPropertiesDef.attributeValue("hash_code");
            String model = ccnPropertiesDef.attributeValue("model");

            myCcnProperties = new CcnProperties(picType, tableType, tableName, pointName, data, hashCode, model);
        }

        return myCcnProperties;
    }

    /**
     * Every read in this class goes through here. The flag is true for resources named by path and
     * name inside definitions, and false for the library's own XML entries such as file_info,
     * menu, templates and equipment definitions.
     */
    public InputStream getEntryAsStream(String entryName, boolean isEngineeringFile) {
        return dataFormat.getEntryAsStream(entryName, isEngineeringFile);
    }

    /**
     * An attachment whose entry cannot be opened is skipped. An exception part-way through stops
     * the loop and returns the attachments gathered so far.
     */
    @Override
    public List<Attachment> getAttachments(String equipmentType, String equipmentVersion) {
        List<Attachment> attachments = new ArrayList<Attachment>();
        try {
            List<Element> attachmentElements = getAttachmentElements(equipmentType, equipmentVersion);
            for (Element attachmentElement : attachmentElements) {
                String path = attachmentElement.attributeValue("path");
                String name = attachmentElement.attributeValue("name");
                String description = attachmentElement.attributeValue("description");
                InputStream inStream = getEntryAsStream(path + name, true);
                if (inStream != null) {
                    attachments.add(new Attachment(name, description, StringUtility.getBytesFromInputStream(inStream)));
                    inStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();    
        }

        return attachments;
    }

    /**
     * Matches the name exactly and case-sensitively. If a matching entry cannot be opened, the
     * search moves on to later matches. Errors while loading the definition leave an empty list,
     * so they also end in FileNotFoundException.
     */
    @Override
    public LonMapping getLonMapping(String equipmentType, String equipmentVersion, String lonMappingFileName) throws Exception {
        List<Element> lonMappingElements = getLonMappingElements(equipmentType, equipmentVersion);
        for (Element lonMappingElement : lonMappingElements) {
            String name = lonMappingElement.attributeValue("name");

            if (name.equals(lonMappingFileName)) {
                String path = lonMappingElement.attributeValue("path");
                InputStream inStream = getEntryAsStream(path + name, true);
                if (inStream != null) {
                    LonMapping lonMapping = new LonMapping(name, StringUtility.getBytesFromInputStream(inStream));
                    inStream.close();
                    return lonMapping;
                }
            }
        }

        throw new FileNotFoundException("Requested LON mapping file '" + lonMappingFileName + "' does not exist in the sal");
    }

    @Override
    public Driver getDriver(String equipmentType, String equipmentVersion, String driverName) {
        try {
            List<Element> driverElements = getDriverElements(equipmentType, equipmentVersion);
            for (Element driverElement : driverElements) {
                String name = driverElement.attributeValue("name");

                if (name.equals(driverName)) {
                    String path = driverElement.attributeValue("path");
                    InputStream inStream = getEntryAsStream(path + name, true);
                    if (inStream != null) {
                        Driver driver = new Driver(name, StringUtility.getBytesFromInputStream(inStream));
                        inStream.close();
                        return driver;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Compares by the text before the last underscore. For "pump_3", every listed driver whose
     * name has the prefix "pump" is read in full, and the one compareTo ranks highest is kept. A
     * name with no underscore makes substring throw, which is caught, and null is returned.
     */
    @Override
    public Driver getLatestDriverByName(String driverName) {
        Driver latestFound = null;
        try {
            String driverPrefix = driverName.substring(0, driverName.lastIndexOf('_'));

            List<Element> driverElements = getAllDriverElements();
            for (Element driverElement : driverElements) {
                String driverNameToCheck = driverElement.attributeValue("name");
                String driverPathToCheck = driverElement.attributeValue("path");

                if (driverPrefix.equals(driverNameToCheck.substring(0, driverNameToCheck.lastIndexOf('_')))) {
                    InputStream inStream = getEntryAsStream(driverPathToCheck + driverNameToCheck, true);
                    if (inStream != null) {
                        Driver thisDriver = new Driver(driverNameToCheck, StringUtility.getBytesFromInputStream(inStream));
                        inStream.close();
                        // Replaces the current best only when compareTo returns exactly -1, so
                        // among equal drivers the first one read is kept.
                        if (latestFound == null || latestFound.compareTo(thisDriver) == -1) {
                            latestFound = thisDriver;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return latestFound;
    }

    /**
     * Needs an initialized connection, because it reads the data source, the preferences and the
     * file info.
     */
    @Override
    public Element getConnectionInfoAsXML() {
        Element connectionRoot = Dom4JUtility.createDocument("connection");
        connectionRoot.addAttribute("source", getDataSource());
        connectionRoot.addAttribute("connection_type", "file");
        connectionRoot.addAttribute("ui_type", getSalPreferences().getUiType().toString());
        connectionRoot.addAttribute("sal_id", fileInfo.getSalID());
        connectionRoot.addAttribute("sal_name", fileInfo.getSalName());
        connectionRoot.addAttribute("vendor_name", fileInfo.getVendor());

        return connectionRoot;

    }

    // ================================================== 
    // PRIVATE METHODS
    // ================================================== 

    /**
     * Private method that extracts the attachment elements within the given equipment
     * @param equipmentType equipment.getType()
     * @param equipmentVersion equipment.getVersion()
     * @return List of attachment elements
     */
    private List<Element> getAttachmentElements(String equipmentType, String equipmentVersion) {
        // Starts as an empty list, so callers can iterate safely when the definition or its
        // attachments element is missing or loading fails.
        List<Element> attachmentElements = new ArrayList<Element>();
        try {
            Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            if (equipmentDefElement != null) {
                Element attachmentsElement = equipmentDefElement.element("attachments");
                if (attachmentsElement != null) {
                    @SuppressWarnings({"unchecked"})
                    List<Element> attachmentsList = attachmentsElement.elements("attachment");
                    attachmentElements = attachmentsList;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return attachmentElements;
    }

    /**
     * The first bacview_file with the identifier anywhere in the definition is used. It returns
     * null when there is none or loading fails.
     */
    private Element getBacviewFileElement(String equipmentType, String equipmentVersion, BacviewFileIdentifier identifier) {
        Element bacviewFileElement = null;

        try {
            Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            String xpathExpression = "descendant::bacview_file[@identifier='" + identifier + "']";
            bacviewFileElement = (Element) equipmentDefElement.selectSingleNode(xpathExpression);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bacviewFileElement;
    }

    /**
     * The first equipment_touch with the identifier anywhere in the definition is used.
     */
    private Element getEquipmentTouchElement(String equipmentType, String equipmentVersion, EquipmentTouchIdentifier identifier) {
        Element equipmentTouchElement = null;

        try {
            Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            String xpathExpression = "descendant::equipment_touch[@identifier='" + identifier + "']";
            equipmentTouchElement = (Element) equipmentDefElement.selectSingleNode(xpathExpression);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return equipmentTouchElement;
    }

    /**
     * Collects drivers from any depth of the definition, including those nested under ICEs or
     * options.
     */
    private List<Element> getDriverElements(String equipmentType, String equipmentVersion) {
        List<Element> driverElements = new ArrayList<Element>();

        try {
            Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            String xpathExpression = "descendant::driver";
            driverElements = (List<Element>) equipmentDefElement.selectNodes(xpathExpression);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return driverElements;
    }

    /**
     * Collects lon_mapping elements from any depth of the definition, and returns an empty list on
     * failure.
     */
    private List<Element> getLonMappingElements(String equipmentType, String equipmentVersion) {
        List<Element> lonMappings = new ArrayList<Element>();

        try {
            Element equipmentDefElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            String xpathExpression = "descendant::lon_mapping";

            lonMappings = (List<Element>) equipmentDefElement.selectNodes(xpathExpression);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lonMappings;
    }

    /**
     * Reads the library-wide driver list. Unlike the per-equipment helpers, it lets exceptions
     * propagate to getLatestDriverByName, which catches them.
     */
    private List<Element> getAllDriverElements() throws Exception {
        List<Element> driverElements = new ArrayList<Element>();
        InputStream driverXmlStream = getDriverListAsStream();

        if (driverXmlStream != null) {
            Element driversElement = Dom4JUtility.loadXMLDocument(driverXmlStream);
            @SuppressWarnings({"unchecked"})
            List<Element> driversList = driversElement.elements("driver");
            driverElements = driversList;
        }

        return driverElements;
    }

    @Override
    public void open() throws SalConnectionException {
        // Relies on dataFormat, so it must follow initializeConnection.
        dataFormat.openFile();
    }

    @Override
    public void close() throws SalConnectionException {
        // Does nothing before initializeConnection, which lets initializeConnection call it on the
        // first attempt.
        if (dataFormat != null)
            dataFormat.closeFile();
    }

    @Override
    public boolean isLocaleSupported(Locale locale) {
        // Locale.equals is exact, so "en_US" is not supported when the library lists only "en".
        // This method needs the file info, so it must follow initialization.
        List<Locale> supportedLocales = fileInfo.getSupportedLocales();
        return supportedLocales.contains(locale);
    }

    @Override
    public String toString() {
        // After initialization this shows the library name, the timestamp as MM/dd/yy and the
        // recorded file name. Before that, only the file name is shown.
        if (fileInfo != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
            return fileInfo.getSalName() +
                    " - " +
                    dateFormat.format(fileInfo.getTimeStamp()) +
                    "   (" + fileInfo.getUniqueSalIdentifier() + ")";
        } else
            return salFile.getName();
    }

    @Override
    public ParseFile getParseFile(String equipmentType, String equipmentVersion) {
        ParseFile parseFile = null;
        try {
            Element equipmentElement = getEquipmentAsElement(equipmentType, equipmentVersion);
            if (equipmentElement != null) {
                // Only parse_files that are direct children of the equipment root and carry the
                // base identifier are considered.
                String xpathExpression = "child::parse_files/parse_file[@identifier='" + ParseFileIdentifier.base + "']" ;
                List<Element> parseFileElements = equipmentElement.selectNodes(xpathExpression);
                // If several entries match, each readable one replaces the previous result, so the
                // last one wins.
                for (Element parseFileElement : parseFileElements) {
                    String name = parseFileElement.attributeValue("name");
                    String path = parseFileElement.attributeValue("path");
                    InputStream inStream = getEntryAsStream(path + name, true);
                    if (inStream != null) {
                        byte[] parseFileBytes = StringUtility.getBytesFromInputStream(inStream);
                        if (parseFileBytes != null)
                            parseFile = new ParseFile(equipmentType, equipmentVersion, parseFileBytes);
                        inStream.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parseFile;
    }

    /**
     * Asks for one parse file per menu item and skips items without one. An exception stops the
     * walk and returns what was collected so far.
     */
    @Override
    public List<ParseFile> getParseFiles() {
        List<ParseFile> parseFiles = new ArrayList<ParseFile>();
        try {
            List<EquipmentGroup> equipmentGroups = getEquipmentGroups();
            for (EquipmentGroup  equipmentGroup : equipmentGroups) {
                List<EquipmentItem> equipmentItems = equipmentGroup.getEquipmentItems();
                for (EquipmentItem equipmentItem : equipmentItems) {
                    ParseFile parseFile = getParseFile(equipmentItem.getReferenceName(), equipmentItem.getVersion());
                    if (parseFile != null)
                        parseFiles.add(parseFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parseFiles;
    }

    @Override
    public boolean supportsOdtFileGeneration() {
        // The test is only whether the sequence points template exists with the odt type.
        InputStream inputStream = getTemplate(TemplateName.sequence_points_template.name(), TemplateDef.Type.odt);
        return inputStream != null;
    }

    /**
     * Holds the library settings read from file_info.xml. Every field is set once in the
     * constructor and has no setter, and the locale and license lists are kept as they were passed
     * in.
     */
    public static class FileInfo implements ConnectionInfo {
        private Date version;
        private Date time_stamp;
        private String sal_id;

        private String sal_name;

        private String sal_file_name;
        private String user_appended;
        private List<Locale> locales;
        private List<String> supported_licenses;

        private boolean support_bacview_html;
        private SupportedVendors supported_vendors;
        private PermissionsId permissions_id;
        private boolean remove_equipment_preview;

        private String vendor;
        private boolean lock_view;
        private Boolean lock_equipment; //can be null
        private boolean size_graphic_on_background;
        private String view_type;
        private boolean does_not_allow_custom_points;
        private Protocol supported_protocol;

        private boolean enable_trend_historian;
        private Locale default_locale;
        private boolean save_as_pre_five_zero_version;
        private boolean show_equipment_version_in_menu;
        private boolean show_restriction_levels;
        private boolean include_version_in_file_names;
        private boolean is_post_mixed_systems;

        private boolean supports_unit_conversion;

        public FileInfo(Date version, Date time_stamp, String sal_id, String sal_name, String sal_file_name,
                        String vendor, String view_type, String user_appended, List<Locale> locales, Locale default_locale,
                        List<String> supported_licenses, Protocol supported_protocol, boolean support_bacview_html,
                        boolean remove_equipment_preview, boolean lock_view, Boolean lock_equipment,
                        boolean size_graphic_on_background, boolean does_not_allow_custom_points,
                        boolean enable_trend_historian, SupportedVendors supported_vendors,
                        PermissionsId permissions_Id, boolean save_as_pre_five_zero_version,
                        boolean show_equipment_version_in_menu,
                        boolean show_restriction_levels, boolean include_version_in_file_names, boolean is_post_mixed_systems,
                        boolean supports_unit_conversion) {

            this.version = version;
            this.time_stamp = time_stamp;
            this.sal_id = sal_id;
            this.sal_name = sal_name;
            this.sal_file_name = sal_file_name;
            this.vendor = vendor;
            this.view_type = view_type;
            this.user_appended = user_appended;
            this.locales = locales;
            this.default_locale = default_locale;
            this.supported_licenses = supported_licenses;
            this.supported_protocol = supported_protocol;
            this.support_bacview_html = support_bacview_html;
            this.remove_equipment_preview = remove_equipment_preview;
            this.lock_view = lock_view;
            this.lock_equipment = lock_equipment;
            this.size_graphic_on_background = size_graphic_on_background;
            this.does_not_allow_custom_points = does_not_allow_custom_points;
            this.enable_trend_historian = enable_trend_historian;
            this.supported_vendors = supported_vendors;
            this.permissions_id = permissions_Id;
            this.save_as_pre_five_zero_version = save_as_pre_five_zero_version;
            this.show_equipment_version_in_menu = show_equipment_version_in_menu;
            this.show_restriction_levels = show_restriction_levels;
            this.include_version_in_file_names = include_version_in_file_names;
            this.is_post_mixed_systems = is_post_mixed_systems;
            this.supports_unit_conversion = supports_unit_conversion;
        }

        @Override
        public Date getVersion() {
            return version;
        }

        @Override
        public Date getTimeStamp() {
            return time_stamp;
        }

        @Override
        public String getSalID() {
            return sal_id;
        }

        @Override
        public String getSalName() {
            return sal_name;
        }

        @Override
        public String getUserAppended() {
            return user_appended;
        }

        /**
         * Returns the recorded sal_file_name, which initializeConnection compares with the actual
         * file name, ignoring case.
         */
        @Override
        public String getUniqueSalIdentifier() {
            return sal_file_name;
        }
        
        @Override
        public List<Locale> getSupportedLocales() {
            return locales;
        }

        @Override
        public boolean supportsBacviewHtml() {
            return support_bacview_html;
        }

        @Override
        public SupportedVendors getSupportedVendors() {
            return supported_vendors;
        }

        @Override
        public PermissionsId getPermissionsId() {
            return permissions_id;
        }

        @Override
        public boolean shouldSaveAsPreFiveZeroVersion() {
            return save_as_pre_five_zero_version;
        }

        @Override
        public boolean shouldShowEquipmentVersionInMenu() {
            return show_equipment_version_in_menu;
        }

        @Override
        public boolean shouldShowRestrictionLevels() {
            return show_restriction_levels;
        }

        @Override
        public boolean shouldIncludeVersionInFileNames() {
            return include_version_in_file_names;
        }

        @Override
        public boolean shouldRemoveEquipmentPreview() {
            return remove_equipment_preview;
        }

        @Override
        public String getVendor() {
            return vendor;
        }

        @Override
        public String getPreferredViewType() {
            return view_type;
        }

        @Override
        public boolean isSupported(String supported) {
            // Exact, case-sensitive membership test against the license values read from
            // supported_licenses.
            return supported_licenses.contains(supported);
        }

        @Override
        public boolean lockView() {
            return lock_view;
        }

        @Override
        public Boolean lockEquipment() {
            return lock_equipment;
        }

        @Override
        public boolean sizeGraphicBasedOnBackground() {
            return size_graphic_on_background;
        }

        @Override
        public boolean doesNotAllowCustomPoints() {
            return does_not_allow_custom_points;
        }

        @Override
        public Protocol getSupportedProtocol() {
            return supported_protocol;
        }

        @Override
        public boolean shouldEnableTrendHistorian() {
            return enable_trend_historian;
        }

        @Override
        public Locale getDefaultLocale() {
            return default_locale;
        }

        @Override
        public boolean isPostMixedSystems() {
            return is_post_mixed_systems;
        }

        @Override
        public boolean supportsUnitConversion() {
            return supports_unit_conversion;
        }
    }
}
