package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.equipmentbuilder.EquipmentBuilderSerializeInFileInteraction;
import com.callazo.logicbuilder.foundation.equipmentbuilder.SerializeOutNativeFileInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SignatureMismatchErrorHolder;

import java.io.File;

/**
 * Makes a full equipment file (source, compiled program and preview) from an equipment file: the
 * program is read and saved again under the output file's name.
 */
public class SourceFileSizeReducerService {
    private final FileSerializationService fileSerializationService;

    public SourceFileSizeReducerService(FileSerializationService fileSerializationService) {
        this.fileSerializationService = fileSerializationService;
    }

    /**
     * Writes the output file from the source file. A file of another type, a file whose signature
     * does not match, an output file the interaction won't have overwritten and a failed save are
     * reported to the interaction; the source file is only read.
     */
    public void inflate(File sourceFile, File outputFile, LanguageInfo languageInfo, LanguageLocaleCorrelator languageLocaleCorrelator,
                        SourceFileInflatorDeflatorInteraction interaction) {
        try {
            NativeCompiledSerializer serializer = fileSerializationService.getSerializerForClass(NativeCompiledSerializer.class);
            if (!serializer.canSerializeIn(sourceFile)) {
                interaction.reportFileIsNotCorrectType(sourceFile);
                return;
            }
            ErrorList errors = new ErrorList();
            ControlProgram controlProgram = serializer.serializeInSpecificFile(sourceFile, false,
                    new EquipmentBuilderSerializeInFileInteraction(languageInfo, errors), languageLocaleCorrelator, SerializationContext.EndUser);
            if (controlProgram == null) {
                for (ErrorHolder error : errors) {
                    if (error instanceof SignatureMismatchErrorHolder) {
                        interaction.reportFileSignatureIsInvalid(sourceFile);
                        return;
                    }
                }
                interaction.reportFileIsNotCorrectType(sourceFile);
                return;
            }
            if (outputFile.exists() && !interaction.shouldOverwriteFile(outputFile))
                return;
            SerializeOutNativeFileInteraction saving = new SerializeOutNativeFileInteraction(controlProgram, languageInfo);
            if (!serializer.serializeOutToSpecificFile(outputFile, controlProgram, saving, languageLocaleCorrelator, controlProgram.getLastEditedBy()))
                interaction.reportUnknownError(new Exception(saving.getErrorList().isEmpty() ? outputFile.getPath()
                        : saving.getErrorList().get(0).getMessage(languageInfo)));
        } catch (Exception e) {
            interaction.reportUnknownError(e);
        }
    }
}
