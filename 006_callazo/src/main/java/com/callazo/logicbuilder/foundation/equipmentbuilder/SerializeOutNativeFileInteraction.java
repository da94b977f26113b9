/*
 * Answers NativeSerializer's questions while a whole program is written to a file. The serializer
 * is pointed at the program's top-level logic block and logic list, with every one of its value
 * sets. It is told to update the current program and to refuse file names holding pound signs. A
 * preview image is included unless it was switched off before saving. Errors the serializer
 * reports, and any file name refused as illegal, go into one ErrorList for the caller to inspect
 * afterwards.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * Saving a whole program to a file for the equipment builder: every value set and a preview image
 * are written, the program takes the file's name, and errors are kept to be asked about afterwards.
 */
public class SerializeOutNativeFileInteraction implements NativeSerializer.NativeOutFileSerializerInteraction {
    private final ControlProgram controlProgram;
    private final LanguageInfo languageInfo;
    /**
     * Collects both the serializer's reports and illegal-name warnings; read it only after
     * serialization has finished.
     */
    private final ErrorList errorList = new ErrorList();
    /**
     * Must be set before the serializer asks for it, since the answer is read only when
     * shouldIncludePreviewImage is called.
     */
    private boolean includePreviewImage = true;

    public SerializeOutNativeFileInteraction(ControlProgram controlProgram, LanguageInfo languageInfo) {
        this.controlProgram = controlProgram;
        this.languageInfo = languageInfo;
    }

    /** True when a fatal error was reported while saving. */
    public boolean hasFatalErrors() {
        return errorList.hasFatalErrors();
    }

    public ErrorList getErrorList() {
        return errorList;
    }

    public void setIncludePreviewImage(boolean includePreviewImage) {
        this.includePreviewImage = includePreviewImage;
    }

    public void warnUserFileNameIsIllegal(String controlProgramName, String reason) {
        // An illegal name is recorded as FATAL, so hasFatalErrors then reports true.
        errorList.add(new ErrorHolder(controlProgramName + ": " + reason, ErrorLevel.FATAL));
    }

    public boolean shouldUpdateCurrentControlProgram() {
        return true;
    }

    public boolean allowPoundSignsInFileName() {
        return false;
    }

    public LogicBlock getTopLevelLogicBlockToWriteOut() {
        return controlProgram.getLogicBlock();
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    public List<ValueSetIdentifier> getValueSets() {
        return controlProgram.getValueSetLord().getValueSetIdentifiers();
    }

    public boolean shouldIncludePreviewImage() {
        return includePreviewImage;
    }

    public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
        return false;
    }

    public LogicList getTopLevelLogicListToWriteOut() {
        return controlProgram.getLogicBlock().getLogicList();
    }

    public void reportSerializationError(ErrorHolder errorHolder) {
        errorList.add(errorHolder);
    }

    /**
     * Start and completion notices are ignored; the outcome is read from the error list.
     */
    public void notifySerializationStarted(String informationAboutSerialization) {
    }

    public void notifySerializationComplete(ControlProgram controlProgram) {
    }

    public ErrorHolder getErrorHolder(String errorId) {
        // Returns the first holder whose id matches, or null when none does. The id must not be
        // null, since equals is called on it.
        for (ErrorHolder errorHolder : errorList) {
            if (errorId.equals(errorHolder.getErrorId()))
                return errorHolder;
        }
        return null;
    }
}
