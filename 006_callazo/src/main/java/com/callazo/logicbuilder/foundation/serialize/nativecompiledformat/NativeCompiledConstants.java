package com.callazo.logicbuilder.foundation.serialize.nativecompiledformat;

import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.SerializerFormat;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the native compiled format: an equipment file holding the program's source (in the
 * "source/" folder, as the native format writes it) beside its compiled program and preview image.
 */
public class NativeCompiledConstants {
    /** The compiled program's entry is the file's name with this extension, at the top of the file. */
    public static final String COMPILED_EXTENSION = ".xml";

    /** The preview image at the top of the file (the equipment bundle's preview entry). */
    public static final String PREVIEW_ENTRY = "preview.png";

    public static final NativeSerializer.NativeSerializerInfo SERIALIZER_INFO = new NativeSerializer.NativeSerializerInfo() {
        public String getName() {
            return "NativeCompiled";
        }

        public String getInfoXMLEntryPath() {
            return "source/info.xml";
        }

        public String getSourceDirectory() {
            return "source/";
        }

        public List<FileFilterEx> getFileFilters(FileSerializer fileSerializer, Foundation.ApplicationContext context) {
            List<FileFilterEx> filters = new ArrayList<FileFilterEx>();
            filters.add(SerializerFormat.getAppropriateFileFilter(fileSerializer, "control-program-file-description", ".equipment"));
            return filters;
        }
    };

    private NativeCompiledConstants() {
    }
}
