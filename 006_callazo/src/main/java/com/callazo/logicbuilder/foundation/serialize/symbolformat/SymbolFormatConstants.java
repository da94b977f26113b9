/*
 * Defines the symbol format's serializer info: its name "Symbol", its source directory "source/",
 * its info entry at "source/info.xml", and a single file filter for ".logicsymbol" files. Native
 * readers and writers build entry paths from the source directory, so resources of a symbol file
 * land under "source/resources/".
 */
package com.callazo.logicbuilder.foundation.serialize.symbolformat;

import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.SerializerFormat;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the symbol format (a program saved for use as a symbol, ".logicsymbol").
 */
public class SymbolFormatConstants {
    /**
     * The info entry path lies inside the source directory, so both are kept under the same
     * "source/" prefix.
     */
    public static final NativeSerializer.NativeSerializerInfo SERIALIZER_INFO = new NativeSerializer.NativeSerializerInfo() {
        public String getName() {
            return "Symbol";
        }

        public String getInfoXMLEntryPath() {
            return "source/info.xml";
        }

        public String getSourceDirectory() {
            return "source/";
        }

        public List<FileFilterEx> getFileFilters(FileSerializer fileSerializer, Foundation.ApplicationContext context) {
            List<FileFilterEx> filters = new ArrayList<FileFilterEx>();
            filters.add(SerializerFormat.getAppropriateFileFilter(fileSerializer, "control-program-file-description", ".logicsymbol"));
            return filters;
        }
    };

    /**
     * The private constructor keeps the class from being instantiated; it is used only through its
     * static field.
     */
    private SymbolFormatConstants() {
    }
}
