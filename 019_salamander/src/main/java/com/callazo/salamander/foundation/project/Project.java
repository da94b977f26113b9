/*
 * Root object of an open project: it owns settings, bidders, building codes, three Products groups
 * chosen by type, related sections, an equipment list, history and a preview manager, and loads or
 * saves itself through an XMLDataMapper. openProject builds an empty project, creates its temp
 * folder, attaches the connection and mapper, then lets the mapper read the file or element into
 * it. Saving needs a mapper, and save() also a file name; close() deletes the temp folder.
 * Equipment is created through the connection, linked back to this project and kept in the list,
 * where lookups match reference names ignoring case.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.salamander.EquipmentGroup;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.common.ResourceLord;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.datastore.factory.CloneFactory;
import com.callazo.salamander.foundation.project.xml.XMLDataMapper;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class Project extends Instance {
    private Settings settings = null;
    private Bidders bidders = null;
    private BuildingCodes codes = null;
    private Products furnishedNotInstalled = null;
    private Products installedNotFurnished = null;
    private Products notFurnishedNotInstalled = null;
    private RelatedSections relatedSections = null;
    private List<EquipmentBase> equipmentList = new ArrayList<>();
    private String fileName = "";
    private XMLDataMapper mapper;
    private String documentVersion = "";
    private String salVersion = "";
    private String pddVersion = "";

    /**
     * Cached equipment groups from the connection; null until getMenu first succeeds.
     */
    private List<EquipmentGroup> equipmentEquipment = null;
    private File tempFolder = null;
    private History history = null;
    /**
     * Captured once when the project object is constructed.
     */
    private Calendar startTime = Calendar.getInstance();
    private String userName = "Guest";

    private SalConnection connection;
    private PreviewManager previewManager = new PreviewManager();

    /**
     * The temp folder is made before reading, using the reference name the constructor already
     * set, and the file name is recorded so a later save() writes back to the same path.
     */
    public static Project openProject(String pddFilePath, SalConnection connection) throws Exception {
        Project project = new Project();
        project.createTempFolder();
        project.setConnection(connection);
        XMLDataMapper mapper = new XMLDataMapper();
        project.setDataMapper(mapper);
        project.setFileName(pddFilePath);
        mapper.read(pddFilePath, project);

        return project;
    }

    /**
     * No file name is set here, so save() throws until setFileName or saveAs with a path is used.
     */
    public static Project openProject(Element pddElement, SalConnection connection) throws Exception {
        Project project = new Project();
        project.createTempFolder();
        project.setConnection(connection);
        XMLDataMapper mapper = new XMLDataMapper();
        project.setDataMapper(mapper);
        mapper.read(pddElement, project);

        return project;
    }

    public Project() {
        this("Project");
    }

    /**
     * History is created here, which setUserName relies on; settings is still null at this point,
     * so setDisplayName does not pass the name on yet.
     */
    public Project(String name) {
        setDisplayName(name);
        String prefix = StringUtility.convertStringValueToValidReferenceName(name);
        setUniqueReferenceName(prefix);
        History history = new History();
        setHistory(history);
    }

    public SalConnection getConnection() {
        return connection;
    }

    public void setConnection(SalConnection connection) {
        this.connection = connection;
    }

    /**
     * When no temporary folder is configured, tempFolder stays null and nothing is created.
     */
    public void createTempFolder() {
        String tempFolderPath = ResourceLord.getTemporaryFolder();
        if (tempFolderPath != null) {
            setTempFolder(new File(tempFolderPath + File.separator + getReferenceName()));
        }
    }

    public void setTempFolder(String tempFolder) {
        setTempFolder(new File(tempFolder));
    }

    /**
     * Creates the directory and its parents at once; the mkdirs result is not checked.
     */
    public void setTempFolder(File tempFolder) {
        this.tempFolder = tempFolder;
        tempFolder.mkdirs();
    }

    private void removeTempFolder() {
        CJFileUtils.deleteDirectory(tempFolder);
    }

    public void setDataMapper(XMLDataMapper mapper) {
        this.mapper = mapper;
    }

    public File getTempFolder() {
        return tempFolder;
    }

    /**
     * An empty file name, the default, makes saving impossible through this method.
     */
    public void save() throws Exception {
        if (fileName.length() == 0) {
            throw new Exception("Unable to save project " + getDisplayName() + " because no filename has been set.");
        }

        saveAs(fileName);
    }

    public void saveAs(String pddFilePath) throws Exception {
        if (mapper == null) {
            throw new Exception("Unable to save project " + getDisplayName() + " because the data mapper wasn't initialized.");
        }

        mapper.write(pddFilePath, this, true);
    }

    public void saveAs(OutputStream outputStream) throws Exception {
        if (mapper == null) {
            throw new Exception("Unable to save project " + getDisplayName() + " because the data mapper wasn't initialized.");
        }

        mapper.write(outputStream, this, true);
    }

    /**
     * Any error while deleting the temp folder is swallowed so closing always completes.
     */
    public void close() {
        try {
            removeTempFolder();
        } catch (Exception e) {

        }
    }

    /**
     * Relies on a mapper having been set, as openProject does.
     */
    public Element toXML() {
        return mapper.write(this);
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setBidders(Bidders bidders) {
        this.bidders = bidders;
    }

    public Bidders getBidders() {
        return bidders;
    }

    public void setCodes(BuildingCodes codes) {
        this.codes = codes;
    }

    public BuildingCodes getCodes() {
        return codes;
    }

    public void setRelatedSections(RelatedSections relatedSections) {
        this.relatedSections = relatedSections;
    }

    public RelatedSections getRelatedSections() {
        return relatedSections;
    }

    /**
     * Stores the group in the field matching its type ignoring case; an unknown type is silently
     * dropped.
     */
    public void setProducts(Products products) {
        if (products.getType().equalsIgnoreCase(Products.FURNISHED_NOT_INSTALLED)) {
            furnishedNotInstalled = products;
        } else if (products.getType().equalsIgnoreCase(Products.INSTALLED_NOT_FURNISHED)) {
            installedNotFurnished = products;
        } else if (products.getType().equalsIgnoreCase(Products.NOT_FURNISHED_NOT_INSTALLED)) {
            notFurnishedNotInstalled = products;
        }
    }

    /**
     * Requires settings to be set; true for the CSI 2004 flag gives "2004", anything else "1995".
     */
    public String getSpecVersion() {
        String version;
        if (getSettings().isCsi2004Format()) {
            version = "2004";
        } else {
            version = "1995";
        }

        return version;
    }

    /**
     * Returns null for a type that matches none of the three constants or whose group was never
     * set.
     */
    public Products getProducts(String productType) {
        if (productType.equalsIgnoreCase(Products.FURNISHED_NOT_INSTALLED)) {
            return furnishedNotInstalled;
        } else if (productType.equalsIgnoreCase(Products.INSTALLED_NOT_FURNISHED)) {
            return installedNotFurnished;
        } else if (productType.equalsIgnoreCase(Products.NOT_FURNISHED_NOT_INSTALLED)) {
            return notFurnishedNotInstalled;
        }

        return null;
    }

    public History getHistory() {
        return history;
    }

    public void setHistory(History history) {
        this.history = history;
    }

    public PreviewManager getPreviewManager() {
        return previewManager;
    }

    public void setPreviewManager(PreviewManager previewManager) {
        this.previewManager = previewManager;
    }

    /**
     * The version string is wrapped in an EquipmentVersionHandler before the connection builds the
     * equipment; the result is linked to this project and appended to the list.
     */
    public Equipment createEquipment(String type, String version, String name, int quantity, Locale locale) throws Exception {
        Equipment equipment = connection.getEquipment(type, new EquipmentVersionHandler(version), locale);
        equipment.setDisplayName(name);
        equipment.setQuantity(quantity);
        equipment.setUniqueReferenceName("equipment");
        equipment.setProject(this);

        equipmentList.add(equipment);

        return equipment;
    }

    public Equipment createEquipment(String type, String name, int quantity, Locale locale) throws Exception {
        Equipment equipment = connection.getEquipment(type, locale);
        equipment.setDisplayName(name);
        equipment.setQuantity(quantity);
        equipment.setUniqueReferenceName("equipment");
        equipment.setProject(this);

        equipmentList.add(equipment);

        return equipment;
    }

    public boolean addEquipment(Equipment equipment) {
        equipment.setProject(this);
        return equipmentList.add(equipment);
    }

    /**
     * Walks the list until a reference name matches ignoring case; the found flag keeps a
     * non-matching last element from being returned.
     */
    public Equipment getEquipment(String referenceName) {
        Equipment equipment = null;
        Iterator equipmentIterator = equipmentList.iterator();
        boolean found = false;
        while (equipmentIterator.hasNext() && !found) {
            equipment = (Equipment) equipmentIterator.next();
            if (equipment.getReferenceName().equalsIgnoreCase(referenceName)) {
                found = true;
            }
        }

        return found ? equipment : null;
    }


    public List<EquipmentBase> getEquipmentList() {
        return equipmentList;
    }

    public void clearEquipmentList() {
        equipmentList.clear();
    }

    /**
     * Keeps every item whose type is not "custom", compared ignoring case; each list entry is cast
     * to Equipment.
     */
    public List getEquipmentWithSchematics() {
        List<Equipment> haveSchematics = new ArrayList<>();
        Iterator iterator = getEquipmentIterator();
        while (iterator.hasNext()) {
            Equipment equipment = (Equipment) iterator.next();
            if (!equipment.getType().equalsIgnoreCase("custom")) {
                haveSchematics.add(equipment);
            }
        }

        return haveSchematics;
    }

    public Iterator getEquipmentIterator() {
        return equipmentList.iterator();
    }

    /**
     * Looks up by reference name first; removing with no match finds nothing to remove and returns
     * false.
     */
    public boolean removeEquipment(String equipmentReferenceName) {
        Equipment equipment = findEquipment(equipmentReferenceName);
        return removeEquipment(equipment);
    }

    public Equipment findEquipment(String equipmentReferenceName) {
        Equipment equipment = null;
        Iterator iterator = equipmentList.iterator();
        while (iterator.hasNext() && equipment == null) {
            Equipment myEquipment = (Equipment) iterator.next();
            String referenceName = myEquipment.getReferenceName();
            if (referenceName.equalsIgnoreCase(equipmentReferenceName)) {
                equipment = myEquipment;
            }
        }
        return equipment;
    }

    public boolean removeEquipment(Equipment equipment) {
        return equipmentList.remove(equipment);
    }

    /**
     * Fetches groups only once; on failure the error is printed, null is returned and the next
     * call tries again.
     */
    public List<EquipmentGroup> getMenu(Locale locale) {

        if (equipmentEquipment == null) {
            try {
                equipmentEquipment = connection.getEquipmentGroups();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return equipmentEquipment;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDocumentVersion() {
        return documentVersion;
    }

    public void setDocumentVersion(String documentVersion) {
        this.documentVersion = documentVersion;
    }

    public String getSalVersion() {
        return salVersion;
    }

    public void setSalVersion(String salVersion) {
        this.salVersion = salVersion;
    }

    public String getPddVersion() {
        return pddVersion;
    }

    public void setPddVersion(String pddVersion) {
        this.pddVersion = pddVersion;
    }

    /**
     * Serialises the equipment before removing it, so the returned string still describes it after
     * the removal.
     */
    public String cutEquipmentToString(Equipment equipment) {
        String equipmentAsString = copyEquipmentToString(equipment);
        removeEquipment(equipment);
        return equipmentAsString;
    }

    public String copyEquipmentToString(Equipment equipment) {
        return CloneFactory.cloneEquipmentToString(equipment);
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Also passes the name to the history, so history must not be null.
     */
    public void setUserName(String userName) {
        this.userName = userName;
        history.setUserName(userName);
    }

    /**
     * Keeps the settings' project name in step with the display name once settings exist.
     */
    public void setDisplayName(String displayName) {
        super.setDisplayName(displayName);
        if (settings != null) {
            settings.setProjectName(displayName);
        }
    }
}
