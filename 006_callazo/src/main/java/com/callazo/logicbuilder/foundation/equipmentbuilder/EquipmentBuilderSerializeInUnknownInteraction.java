/*
 * Answers the file-open service's questions without asking anyone. The file prompt always yields
 * the file given at construction. Each reader interaction it hands out is a fresh
 * EquipmentBuilderSerializeInFileInteraction built on this object's own error list. So errors
 * reported before reading and while reading end up in one list, which the caller reads through
 * getErrorList once the open is done.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;

import java.io.File;
import java.util.List;

/**
 * Opening a given file for the equipment builder, whatever its format: the file is the one given,
 * and every error reported, before or while reading, goes to the interaction's error list.
 */
public class EquipmentBuilderSerializeInUnknownInteraction implements FileSerializationService.SerializeInUnknownInteraction {
    private final File file;
    private final LanguageInfo languageInfo;
    /**
     * Made once per interaction and never replaced, so getErrorList returns the same list before
     * and after the open.
     */
    private final ErrorList errorList = new ErrorList();

    public EquipmentBuilderSerializeInUnknownInteraction(File file, LanguageInfo languageInfo) {
        this.file = file;
        this.languageInfo = languageInfo;
    }

    public ErrorList getErrorList() {
        return errorList;
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    /**
     * The suggested directory and the filters are ignored, and the format is left null rather than
     * chosen here.
     */
    public FileAndFormat promptForInFile(File suggestedInDirectory, List<FileFilterEx> allowedFileFilters) {
        return new FileAndFormat(file, null);
    }

    public void reportPreSerializationError(ErrorHolder errorHolder) {
        errorList.add(errorHolder);
    }

    public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction() {
        return new EquipmentBuilderSerializeInFileInteraction(languageInfo, errorList);
    }

    public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction() {
        return new EquipmentBuilderSerializeInFileInteraction(languageInfo, errorList);
    }
}
