package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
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

    /**
     * The microblock properties telling which property pages (small, medium, large) a controller's
     * display offers for the block.
     */
    public static final Path SMALL_PATH = new PathInstance("DIR[@reference-name='property_pages']/BOOL[@reference-name='small']", "value");
    public static final Path MEDIUM_PATH = new PathInstance("DIR[@reference-name='property_pages']/BOOL[@reference-name='medium']", "value");
    public static final Path LARGE_PATH = new PathInstance("DIR[@reference-name='property_pages']/BOOL[@reference-name='large']", "value");

    private CompiledFormatConstants() {
    }
}
