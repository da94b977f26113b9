package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A control program: its top logic block and the equipment classification it is made for. It
 * knows whether it has unsaved changes.
 */
public class ControlProgram implements Modifiable, LockedFromUser {
    private final LogicBlock logicBlock;
    private EquipmentClassification equipmentClassification;
    private boolean modified;
    private int modifiedType;
    private String title;
    private String description;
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

    public ControlProgram(LogicBlock logicBlock, EquipmentClassification equipmentClassification) {
        this.logicBlock = logicBlock;
        this.equipmentClassification = equipmentClassification;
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
     * A control program itself is never locked; multiblocks in it may be.
     */
    public boolean isLockedFromUser() {
        return false;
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
     * @return the permissions marker read with the program's file.
     */
    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * Set when the file is opened: whether its marker lets this licence edit it.
     */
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
}
