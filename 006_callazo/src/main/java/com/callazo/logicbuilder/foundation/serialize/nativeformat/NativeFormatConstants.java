package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import org.jdom.Element;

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
}
