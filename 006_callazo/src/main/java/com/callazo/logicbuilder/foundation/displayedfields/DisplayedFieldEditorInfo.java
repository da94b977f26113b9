/*
 * Bundles the collaborators that a displayed-field editor needs into one object: editor
 * interaction, modification tracking, lock state, design-time flag, property validation and an
 * equipment classification. The object also implements four of those interfaces by forwarding each
 * call to the matching field, so it can be passed wherever any one of them is expected. The clone
 * overloads return a copy with exactly one collaborator swapped and the rest shared. create builds
 * an instance from a ControlProgram, which serves as both the Modifiable and the LockedFromUser.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.validation.ControlProgramPropertyValidation;

/**
 * All fields are final and set only in the constructor. A changed collaborator therefore always
 * means a new instance from clone or a constructor, never a mutation.
 */
public class DisplayedFieldEditorInfo implements EditorInteraction, Modifiable, LockedFromUser, DesignTimeEnabled {
    private final EditorInteraction editorInteraction;
    private final Modifiable modifiable;
    private final LockedFromUser lockedFromUser;
    private final DesignTimeEnabled designTimeEnabled;
    private final ControlProgramPropertyValidation controlProgramPropertyValidation;
    private final EquipmentClassification equipmentClassification;

    public DisplayedFieldEditorInfo(EditorInteraction editorInteraction, Modifiable modifiable, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, ControlProgramPropertyValidation controlProgramPropertyValidation) {
        // Callers that supply no classification get EQUIPMENT_CLASSIFICATION_NORMAL.
        this(editorInteraction, modifiable, lockedFromUser, designTimeEnabled, controlProgramPropertyValidation, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
    }

    public DisplayedFieldEditorInfo(EditorInteraction editorInteraction, Modifiable modifiable, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, ControlProgramPropertyValidation controlProgramPropertyValidation, EquipmentClassification equipmentClassification) {
        this.editorInteraction = editorInteraction;
        this.modifiable = modifiable;
        this.lockedFromUser = lockedFromUser;
        this.designTimeEnabled = designTimeEnabled;
        this.controlProgramPropertyValidation = controlProgramPropertyValidation;
        this.equipmentClassification = equipmentClassification;
    }

    public EditorInteraction getEditorInteraction() {
        return editorInteraction;
    }

    public Modifiable getModifiable() {
        return modifiable;
    }

    public LockedFromUser getLockedFromUser() {
        return lockedFromUser;
    }

    public DesignTimeEnabled getDesignTimeEnabled() {
        return designTimeEnabled;
    }

    public ControlProgramPropertyValidation getControlProgramPropertyValidation() {
        return controlProgramPropertyValidation;
    }

    public EquipmentClassification getEquipmentClassification() { return equipmentClassification; }

    /**
     * Java picks among the three clone overloads by the argument's static type. An
     * EditorInteraction replaces only the interaction, a Modifiable only the modification tracker,
     * and a Multiblock only the lock source. The validation and the classification are carried
     * over in every case.
     */
    public DisplayedFieldEditorInfo clone(EditorInteraction editorInteraction) {
        return new DisplayedFieldEditorInfo(editorInteraction, this.modifiable, this.lockedFromUser, this.designTimeEnabled, this.controlProgramPropertyValidation, this.equipmentClassification);
    }

    public DisplayedFieldEditorInfo clone(Modifiable modifiable) {
        return new DisplayedFieldEditorInfo(this.editorInteraction, modifiable, this.lockedFromUser, this.designTimeEnabled, this.controlProgramPropertyValidation, this.equipmentClassification);
    }

    public DisplayedFieldEditorInfo clone(Multiblock multiblock) {
        // The Multiblock goes into the LockedFromUser slot, so isLockedFromUser on the copy asks
        // the multiblock rather than the original lock source.
        return new DisplayedFieldEditorInfo(this.editorInteraction, this.modifiable, multiblock, this.designTimeEnabled, this.controlProgramPropertyValidation, this.equipmentClassification);
    }

    /**
     * The same ControlProgram is passed as both Modifiable and LockedFromUser, so changes and
     * locking are both read from the program. The boolean is wrapped in a BasicDesignTimeEnabled.
     * The five-argument constructor is used, so the classification is always NORMAL, whatever the
     * program's own classification is.
     */
    public static DisplayedFieldEditorInfo create(EditorInteraction editorInteraction, ControlProgram controlProgram, boolean isDesignTime, ControlProgramPropertyValidation controlProgramPropertyValidation) {
        return new DisplayedFieldEditorInfo(
                editorInteraction,
                controlProgram,
                controlProgram,
                new BasicDesignTimeEnabled(isDesignTime),
                controlProgramPropertyValidation);
    }

    //
    // delegates
    //

    // DesignTimeEnabled
    @Override public boolean isDesignTime() {
        // Each delegate forwards the call unchanged. A null collaborator given to the constructor
        // is not detected there and shows up as a NullPointerException only when its delegate is
        // first called.
        return designTimeEnabled.isDesignTime();
    }

    // EditorInteraction
    @Override public void needsRepainting(DirtyRegion dirtyRegion) {
        editorInteraction.needsRepainting(dirtyRegion);
    }

    @Override public void editingStopped(DirtyRegion dirtyRegion) {
        editorInteraction.editingStopped(dirtyRegion);
    }

    // LockedFromUser
    @Override public boolean isLockedFromUser() {
        return lockedFromUser.isLockedFromUser();
    }

    // Modifiable
    @Override public boolean isModified() { return modifiable.isModified(); }

    /**
     * Both arguments pass straight through. getModifiedType below reads from the same wrapped
     * object, so it reports whatever change type that object keeps.
     */
    @Override public void setModified(boolean requiresValidation, int changeType) {
        modifiable.setModified(requiresValidation, changeType);
    }

    @Override
    public int getModifiedType() {
        return modifiable.getModifiedType();
    }
}
