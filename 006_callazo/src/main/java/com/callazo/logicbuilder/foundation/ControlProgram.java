package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.Source;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.toolscommon.revision.Revision;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.GraphicInfoInstance;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A control program: its top logic block and the equipment classification it is made for. It
 * knows whether it has unsaved changes.
 */
public class ControlProgram implements Modifiable, LockedFromUser, Source, RnetMenuOrderContainer {
    private final LogicBlock logicBlock;
    private EquipmentClassification equipmentClassification;
    private boolean modified;
    private int modifiedType;
    private String title;
    private String description = "";
    private String createdBy;
    private String lastEditedBy;
    private boolean generic;
    private boolean useUnitaryNaming;
    private File file;
    private File fileWhenOriginallyOpened;
    private String lastSavedFileName;
    private Class lastFileSerializerClass;
    private FormatVersion formatVersion;
    private Marker marker;
    private boolean editableByKey;
    private final Map<String, String> generalProperties = new HashMap<String, String>();
    private final VersionInfo versionInfo = new VersionInfo();
    private boolean znRulesOverriden;
    private String znRulesOverrideSignature;
    private boolean suppressLogicPage;
    private boolean wasLockedWhenOpened;
    private LockedState lockedState = LockedState.unlocked;
    private List<Microblock> userSelectedExecutionOrder = new ArrayList<Microblock>();
    private List<Revision> revisionHistory = new ArrayList<Revision>();
    private final List<Microblock> rnetMenuOrder = new ArrayList<Microblock>();
    private boolean showFirstValueOnSensorFor10Seconds = true;
    private final List<String> fixersApplied = new ArrayList<String>();
    private ValueSetIdentifierLord valueSetLord;
    private ControlProgramLord controlProgramLord;
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    private final GraphicPropertyService.GraphicInfo graphicInfo = new GraphicInfoInstance();
    private final UndoLord undoLord = new UndoLord();
    private final ResourceDirector resourceDirector = new ResourceDirector();
    private Librarian librarian;
    private EquipmentIconUtility.EquipmentIcon alternateEquipmentIcon;

    public ControlProgram(LogicBlock logicBlock, EquipmentClassification equipmentClassification) {
        this.logicBlock = logicBlock;
        this.equipmentClassification = equipmentClassification;
    }

    /**
     * A new, empty program of ordinary equipment, kept by the lord once it is opened; its value
     * sets start with the default one, named in the language given. Its marker grants nothing
     * until its host sets the author's permissions on it.
     */
    public ControlProgram(ControlProgramLord controlProgramLord, LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo languageInfo) {
        this(new LogicBlock(new LogicListInstance()), EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
        this.marker = new Marker();
        this.controlProgramLord = controlProgramLord;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
        this.valueSetLord = new ValueSetIdentifierLord(this, languageInfo);
    }

    /**
     * @return the top logic block of the program.
     */
    public LogicBlock getLogicBlock() {
        return logicBlock;
    }

    public EquipmentClassification getEquipmentClassification() {
        return equipmentClassification;
    }

    public void setModified(boolean modified, int changeType) {
        this.modified = modified;
        this.modifiedType = changeType;
    }

    public boolean isModified() {
        return modified;
    }

    public int getModifiedType() {
        return modifiedType;
    }

    /**
     * Whether a program is locked so the user may not change it.
     */
    public enum LockedState {
        unlocked,
        locked
    }

    /**
     * True when the program is locked from the user (a program read from a file saved locked);
     * a new program is not.
     */
    public boolean isLockedFromUser() {
        return lockedState == LockedState.locked;
    }

    /**
     * True when the microblock's restriction level is one the application's licence does not
     * support (for example LevelC without its feature): it may then be neither copied nor cut.
     */
    public boolean isMicroblockRestricted(Microblock microblock) {
        Librarian rootLibrarian = controlProgramLord == null ? null : controlProgramLord.getRootLibrarian();
        if (!(rootLibrarian instanceof LibrarianInstance) || microblock.getMicroblockDefinition() == null)
            return false;
        RestrictionLevel restrictionLevel = microblock.getMicroblockDefinition().getRestrictionLevel();
        return restrictionLevel != null && !((LibrarianInstance) rootLibrarian).getApplicationContext().supports(restrictionLevel);
    }

    public void setLockedFromUser(LockedState lockedState) {
        this.lockedState = lockedState;
    }

    public void setEquipmentClassification(EquipmentClassification equipmentClassification) {
        this.equipmentClassification = equipmentClassification;
    }

    /**
     * Marks the program as saved: it has no unsaved changes any more.
     */
    public void clearModified() {
        modified = false;
        modifiedType = 0;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastEditedBy() {
        return lastEditedBy;
    }

    public void setLastEditedBy(String lastEditedBy) {
        this.lastEditedBy = lastEditedBy;
    }

    /**
     * @return true when the program is compiled as generic equipment.
     */
    public boolean isGeneric() {
        return generic;
    }

    public void setGeneric(boolean generic) {
        this.generic = generic;
    }

    public boolean useUnitaryNaming() {
        return useUnitaryNaming;
    }

    public void setUseUnitaryNaming(boolean useUnitaryNaming) {
        this.useUnitaryNaming = useUnitaryNaming;
    }

    /**
     * @return the file the program was last opened from or saved to, null for a new program.
     */
    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFileWhenOriginallyOpened(File fileWhenOriginallyOpened) {
        this.fileWhenOriginallyOpened = fileWhenOriginallyOpened;
    }

    public String getLastSavedFileName() {
        return lastSavedFileName;
    }

    public void setLastSavedFileName(String lastSavedFileName) {
        this.lastSavedFileName = lastSavedFileName;
    }

    /**
     * @return the serializer class that last read or wrote the program's file.
     */
    public Class getLastFileSerializerClass() {
        return lastFileSerializerClass;
    }

    public void setLastFileSerializerClass(Class lastFileSerializerClass) {
        this.lastFileSerializerClass = lastFileSerializerClass;
    }

    /**
     * @return the file format the program is saved in, null when none was chosen yet.
     */
    public FormatVersion getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(FormatVersion formatVersion) {
        this.formatVersion = formatVersion;
    }

    /**
     * @return the permissions marker read with the program's file (a new program's own).
     */
    /**
     * @return true when a multiblock on the program's pages (or inside its multiblocks) is
     *         secure
     */
    public boolean isSecure() {
        for (Microblock microblock : getLogicBlock().getLogicList().getMicroblocksAsFlatList()) {
            if (microblock.isMultiblock() && ((Multiblock) microblock).isSecure())
                return true;
        }
        return false;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * Set when the file is opened: whether its marker lets this licence edit it.
     */
    /** True when the licence's own key owns the program's file, which lets it be edited whatever its permissions say. */
    public boolean isEditableByKey() {
        return editableByKey;
    }

    public void setEditableByKey(boolean editableByKey) {
        this.editableByKey = editableByKey;
    }

    public String getGeneralProperty(String key) {
        return generalProperties.get(key);
    }

    public void putGeneralProperty(String key, String value) {
        generalProperties.put(key, value);
    }

    /**
     * @return the keys of the general properties in alphabetical order, so they are written in a
     *         stable order.
     */
    public List<String> getSortedGeneralPropertyKeys() {
        List<String> keys = new ArrayList<String>(generalProperties.keySet());
        Collections.sort(keys);
        return keys;
    }

    /**
     * Where the program was read from: a file when it has one, else a buffer.
     */
    public SourceType getSourceType() {
        return file != null ? SourceType.File : SourceType.Buffer;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * True when the ZN rules were switched off for this program; the signature (see
     * getZnRulesOverrideSignature) is what proves the switch was made by an allowed tool.
     */
    public boolean areZNRulesOverriden() {
        return znRulesOverriden;
    }

    public String getZnRulesOverrideSignature() {
        return znRulesOverrideSignature;
    }

    public void setZNRulesOverriden(boolean znRulesOverriden, String znRulesOverrideSignature) {
        this.znRulesOverriden = znRulesOverriden;
        this.znRulesOverrideSignature = znRulesOverrideSignature;
    }

    /** True when the program's logic page is not to be shown. */
    public boolean suppressLogicPage() {
        return suppressLogicPage;
    }

    public void suppressLogicPage(boolean suppressLogicPage) {
        this.suppressLogicPage = suppressLogicPage;
    }

    /** True when the file was locked from the user when it was opened. */
    public boolean wasLockedWhenOpened() {
        return wasLockedWhenOpened;
    }

    public void setWasLockedWhenOpened(boolean wasLockedWhenOpened) {
        this.wasLockedWhenOpened = wasLockedWhenOpened;
    }

    /** The execution order the user chose, first microblock first; empty when none was chosen. */
    public List<Microblock> getUserSelectedExecutionOrder() {
        return userSelectedExecutionOrder;
    }

    public void setUserSelectedExecutionOrder(List<Microblock> userSelectedExecutionOrder) {
        this.userSelectedExecutionOrder = userSelectedExecutionOrder;
    }

    /** The saves of the program, oldest first. */
    public List<Revision> getRevisionHistory() {
        return revisionHistory;
    }

    public void setRevisionHistory(List<Revision> revisionHistory) {
        this.revisionHistory = revisionHistory;
    }

    public void addRevision(Revision revision) {
        revisionHistory.add(revision);
    }

    public List<Microblock> getRnetMenuOrder() {
        return rnetMenuOrder;
    }

    public boolean showFirstValueOnSensorFor10Seconds() {
        return showFirstValueOnSensorFor10Seconds;
    }

    public void setShowFirstValueOnSensorFor10Seconds(boolean showFirstValueOnSensorFor10Seconds) {
        this.showFirstValueOnSensorFor10Seconds = showFirstValueOnSensorFor10Seconds;
    }

    /** The ids of the microblock fixers already applied to the program; the list may be changed. */
    public List<String> getFixersApplied() {
        return fixersApplied;
    }

    /**
     * The value sets of the program. A program made without a language gets its value sets on
     * first use, with the default one named in the language of the default locale.
     */
    public ValueSetIdentifierLord getValueSetLord() {
        if (valueSetLord == null)
            valueSetLord = new ValueSetIdentifierLord(this, new LanguageInfo(Locale.getDefault()));
        return valueSetLord;
    }

    /** The properties of the program chosen for use in graphics, and the comment on them. */
    public GraphicPropertyService.GraphicInfo getGraphicInfo() {
        return graphicInfo;
    }

    /** The changes to the program that can be undone and redone. */
    public UndoLord getUndoLord() {
        return undoLord;
    }

    /**
     * The program's librarian: the library's definitions and the program's own multiblock
     * definitions.
     *
     * @throws IllegalStateException for a program kept by no lord with a library
     */
    public Librarian getLibrarian() {
        if (librarian == null) {
            if (controlProgramLord == null || controlProgramLord.getRootLibrarian() == null)
                throw new IllegalStateException("The program has no library");
            librarian = new MultiblockManagingLibrarian(controlProgramLord.getRootLibrarian());
        }
        return librarian;
    }

    /** The resources (images, texts) of the program. */
    public ResourceDirector getResourceDirector() {
        return resourceDirector;
    }

    /** The icon shown for the equipment in place of the classification's own, or null for that one. */
    public EquipmentIconUtility.EquipmentIcon getAlternateEquipmentIcon() {
        return alternateEquipmentIcon;
    }

    public void setAlternateEquipmentIcon(EquipmentIconUtility.EquipmentIcon alternateEquipmentIcon) {
        this.alternateEquipmentIcon = alternateEquipmentIcon;
    }
}
