package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.services.GenerateImagesService;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;

import java.io.File;

/**
 * The serializer of the compiled format (what controllers load). So far it holds the rules for
 * file names the formats share: a name has no character a file system refuses, and no pound sign
 * unless the caller allows one.
 */
public class CompiledSerializer {
    private static final String ILLEGAL_CHARACTERS = "\\/:*?\"<>|";

    private final NativeSerializer.NativeSerializerInfo serializerInfo;

    /**
     * The compiled program itself is written by the native compiled serializer in this build;
     * this serializer keeps only its format's name.
     */
    public CompiledSerializer(NativeSerializer.NativeSerializerInfo serializerInfo, GenerateImagesService generateImagesService, ServiceDirector serviceDirector,
                              Foundation.ApplicationContext applicationContext, ChoiceLord choiceLord) {
        this.serializerInfo = serializerInfo;
    }

    public String toString() {
        return serializerInfo.getName();
    }

    /** How compiling a program reports its errors. */
    public interface BaselineInteraction extends SerializeErrorInteraction {
    }

    /** How compiling a program to a file reports its errors. */
    public interface CompiledFileSerializerInteraction extends BaselineInteraction {
    }

    /**
     * Compiles the program to the bytes of the compiled format.
     * @throws UnsupportedOperationException always: the compiled format's writer is not part of
     *         this build (see the constructor)
     */
    public byte[] serializeOut(ControlProgram controlProgram, String name, BaselineInteraction interaction, CompileVersion compileVersion, Modifiable modifiable) {
        throw new UnsupportedOperationException("The compiled format is not written by this build");
    }

    /**
     * Compiles the program to the file.
     * @throws UnsupportedOperationException always: the compiled format's writer is not part of
     *         this build (see the constructor)
     */
    public boolean serializeOutToSpecificFile(CompileVersion compileVersion, File file, ControlProgram controlProgram, CompiledFileSerializerInteraction interaction, Modifiable modifiable) {
        throw new UnsupportedOperationException("The compiled format is not written by this build");
    }

    /**
     * @return why the file name is not allowed, or null when it is
     */
    public static String isFileNameLegalStatic(LanguageInfo languageInfo, String fileName, boolean allowPoundSigns) {
        if (fileName.trim().isEmpty())
            return languageInfo.getText("file-name-empty");
        for (char character : fileName.toCharArray()) {
            if (ILLEGAL_CHARACTERS.indexOf(character) >= 0 || character < ' ' || (character == '#' && !allowPoundSigns))
                return languageInfo.getText("file-name-illegal-character", String.valueOf(character));
        }
        return null;
    }

    /** @return the name with each character not allowed (pound signs among them) made '_'. */
    public static String correctIllegalFileNameStatic(String fileName) {
        StringBuilder corrected = new StringBuilder();
        for (char character : fileName.toCharArray()) {
            corrected.append(ILLEGAL_CHARACTERS.indexOf(character) >= 0 || character < ' ' || character == '#' ? '_' : character);
        }
        return corrected.toString();
    }
}
