/*
 * Holds one equipment version's parse script as raw bytes, identified by equipment type and
 * version string; all three are fixed at construction.
 */
package com.callazo.salamander.foundation.project;

/**
 * The model-number parse script of one equipment version of a library.
 */
public class ParseFile {
    private final String equipmentType;
    private final String equipmentVersion;
    private final byte[] script;

    public ParseFile(String equipmentType, String equipmentVersion, byte[] script) {
        this.equipmentType = equipmentType;
        this.equipmentVersion = equipmentVersion;
        this.script = script;
    }

    public String getEquipmentType() {
        return equipmentType;
    }

    public String getEquipmentVersion() {
        return equipmentVersion;
    }

    /**
     * Returns the stored array itself; the script is not decoded to text here.
     */
    public byte[] getScriptAsBytes() {
        return script;
    }
}
