package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the compiled format (what controllers load).
 */
public class CompiledFormatConstants {
    /**
     * What the compiled serializer is told about its format: its entries sit at the top of the
     * file. Its files are written for controllers and offered to no file chooser.
     */
    public static final NativeSerializer.NativeSerializerInfo SERIALIZER_INFO = new NativeSerializer.NativeSerializerInfo() {
        public String getName() {
            return "Compiled";
        }

        public String getInfoXMLEntryPath() {
            return "info.xml";
        }

        public String getSourceDirectory() {
            return "";
        }

        public List<FileFilterEx> getFileFilters(FileSerializer fileSerializer, Foundation.ApplicationContext context) {
            return new ArrayList<FileFilterEx>();
        }
    };

    private CompiledFormatConstants() {
    }
}
