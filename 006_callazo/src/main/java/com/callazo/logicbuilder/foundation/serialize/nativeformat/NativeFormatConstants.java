package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.SerializerFormat;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Names used in the native format's XML. Groups of elements sit in "DIR" elements named by
 * their "reference-name" attribute (JDomUtility.getChild(parent, "DIR", "reference-name", name)
 * finds them again).
 */
public class NativeFormatConstants {
    /** The attribute naming the reference name of the microblock an element belongs to. */
    public static final String PARENT = "parent";

    public static final String DIRECTORY = "DIR";
    public static final String REFERENCE_NAME = "reference-name";

    /**
     * What the native serializer of programs (.equipment files) is told about its format: the
     * entries sit in the "source/" folder of the file.
     */
    public static final NativeSerializer.NativeSerializerInfo SERIALIZER_INFO = new NativeSerializer.NativeSerializerInfo() {
        public String getName() {
            return "Native";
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

    private NativeFormatConstants() {
    }

    /**
     * Adds a directory element of the given reference name to the parent.
     * @return the new directory element
     */
    public static Element addDirectoryElement(Element parentElement, String referenceName) {
        Element directory = new Element(DIRECTORY);
        directory.setAttribute(REFERENCE_NAME, referenceName);
        parentElement.addContent(directory);
        return directory;
    }

    /**
     * Adds an element of the tag with the reference name and, when not null, the value to the
     * parent.
     * @return the new element
     */
    public static Element addElement(Element parentElement, String tag, String referenceName, String value) {
        Element element = new Element(tag);
        element.setAttribute(REFERENCE_NAME, referenceName);
        if (value != null)
            element.setAttribute("value", value);
        parentElement.addContent(element);
        return element;
    }
}
