package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;

/**
 * Reading a program for the equipment builder: nobody is asked anything, and every error reported
 * goes to the list the caller gives.
 */
public class EquipmentBuilderSerializeInFileInteraction implements NativeSerializer.NativeInSerializerInteraction {
    private final LanguageInfo languageInfo;
    private final ErrorList mistakeDestinationList;

    public EquipmentBuilderSerializeInFileInteraction(LanguageInfo languageInfo, ErrorList mistakeDestinationList) {
        this.languageInfo = languageInfo;
        this.mistakeDestinationList = mistakeDestinationList;
    }

    public void showEiwImportWarning() {
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    public void reportSerializationError(ErrorHolder errorHolder) {
        mistakeDestinationList.add(errorHolder);
    }

    public void notifySerializationStarted(String informationAboutSerialization) {
    }

    public void notifySerializationComplete(ControlProgram controlProgram) {
    }

    /** The first error reported of the id, or null. */
    public ErrorHolder getErrorHolder(String errorId) {
        for (ErrorHolder errorHolder : mistakeDestinationList) {
            if (errorId.equals(errorHolder.getErrorId()))
                return errorHolder;
        }
        return null;
    }
}
