package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

/**
 * A control program: its top logic block and the equipment classification it is made for. It
 * knows whether it has unsaved changes.
 */
public class ControlProgram implements Modifiable, LockedFromUser {
    private final LogicBlock logicBlock;
    private EquipmentClassification equipmentClassification;
    private boolean modified;
    private int modifiedType;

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
}
