package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.StringUtility;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.dom4j.Element;

/**
 * Writes a file of a definition into an export folder and names it in its element ("name" and
 * "path" attributes, as the library readers expect).
 */
final class FileExportSupport {

    private FileExportSupport() {
    }

    /** Writes the data (nothing for null) and sets name and path on the element. */
    static void writeFile(Element element, String fileName, byte[] data, String directory) {
        element.addAttribute("name", fileName);
        element.addAttribute("path", ExportUtility.getSalEntryPathFromDirectory(directory));
        if (data == null)
            return;
        try {
            StringUtility.saveToFolder(new ByteArrayInputStream(data), directory + File.separator + fileName, true);
        } catch (Exception e) {
            throw new IllegalStateException("Could not write file " + fileName + " to " + directory, e);
        }
    }
}
