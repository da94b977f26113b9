/*
 * Moves a program's resources between the ResourceDirector and the file. write stores each
 * resource's bytes as its own entry and lists its name, original file name and type in a
 * "resources" directory element. read finds that directory, opens each listed entry and adds its
 * bytes back to the director. Entry paths come from the source directory given at construction, so
 * reading and writing a file must use the same one. A resource that can't be found or read is
 * reported as a warning, and a resource that can't be written is reported as fatal.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.DataOutputterEx;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceTypeConstants;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import org.jdom.Element;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes a program's resources: a "resources" directory of the source names them with
 * the file each came from and its kind ({@code <resource name=".." original-file-name=".."
 * type="1"/>}, see ResourceTypeConstants), and each is an entry of its own under the source
 * directory's "resources/" folder.
 */
public class ResourceDirectorReaderWriter {
    private final String sourceDirectory;

    public ResourceDirectorReaderWriter(String sourceDirectory) {
        this.sourceDirectory = sourceDirectory;
    }

    /** Reads the resources the source names; one whose entry is missing is reported and skipped. */
    public void read(DataInputter dataInputter, Element rootElement, ResourceDirector resourceDirector, SerializeErrorInteraction interaction) {
        // Returns without reporting when the source has no resources directory, for example a
        // program saved without resources.
        Element directory = JDomUtility.getChild(rootElement, NativeFormatConstants.DIRECTORY, NativeFormatConstants.REFERENCE_NAME, "resources");
        if (directory == null)
            return;
        for (Object child : directory.getChildren("resource")) {
            String name = ((Element) child).getAttributeValue("name");
            // The entry is looked up by the same path write used; a null result means it is not in
            // the file.
            EntryInputStreamInfo entry = dataInputter.getInputStream(getEntryPath(name));
            if (entry == null) {
                interaction.reportSerializationError(new ErrorHolder("The file has no resource " + name, ErrorLevel.WARNING));
                continue;
            }
            Element resourceElement = (Element) child;
            try {
                // original-file-name falls back to the resource name and type falls back to
                // ResourceTypeConstants.FILE when the attribute is absent. The type is parsed with
                // Integer.parseInt, and only IOException is caught here.
                resourceDirector.addResource(name, readFully(entry.inputStream), resourceElement.getAttributeValue("original-file-name", name), true,
                        Integer.parseInt(resourceElement.getAttributeValue("type", String.valueOf(ResourceTypeConstants.FILE))));
            } catch (IOException e) {
                interaction.reportSerializationError(new ErrorHolder("The resource " + name + " can't be read", e, ErrorLevel.WARNING));
            }
        }
    }

    /** Writes every resource of the program; one that can't be written is reported. */
    public void write(DataOutputterEx dataOutputter, Element rootElement, ResourceDirector resourceDirector, SerializeErrorInteraction interaction) {
        // The directory element is added even when there are no resources, so an empty program
        // writes an empty resources directory.
        Element directory = NativeFormatConstants.addDirectoryElement(rootElement, "resources");
        for (String name : resourceDirector.getResourceNames()) {
            try {
                // The entry is written before its listing element, so a resource whose entry fails
                // with IOException is reported and not listed.
                dataOutputter.cipherEntry(getEntryPath(name), resourceDirector.getResource(name));
                Element resource = new Element("resource");
                resource.setAttribute("name", name);
                Resource resourceInfo = resourceDirector.getResourceInfo(name);
                resource.setAttribute("original-file-name", resourceInfo.getOriginalFileName());
                resource.setAttribute("type", String.valueOf(resourceInfo.getResourceType()));
                directory.addContent(resource);
            } catch (IOException e) {
                interaction.reportSerializationError(new ErrorHolder("The resource " + name + " can't be written", e, ErrorLevel.FATAL));
            }
        }
    }

    /**
     * The entry path is the name appended to the source directory plus "resources/". For example,
     * with the symbol format's "source/", the name logo.png maps to "source/resources/logo.png".
     */
    private String getEntryPath(String name) {
        return sourceDirectory + "resources/" + name;
    }

    private static byte[] readFully(InputStream inputStream) throws IOException {
        // try-with-resources closes the entry's stream once all its bytes are read, including when
        // reading throws.
        try (InputStream in = inputStream) {
            return in.readAllBytes();
        }
    }
}
