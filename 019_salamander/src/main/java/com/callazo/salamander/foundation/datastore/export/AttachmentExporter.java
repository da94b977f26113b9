/*
 * Writes one attachment's bytes to disk and builds a dom4j "attachment" element describing it.
 * export() forms a subfolder path under the given folder from the attachment's identifier, turns
 * that path into an entry path through ExportUtility, and records name, path, description and
 * identifier as attributes. It then saves the data as a file named after the attachment inside
 * that subfolder. A null attachment makes export() return null without writing anything.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.dom4j.Element;

public class AttachmentExporter implements DataStoreConstants {

    public Element export(AttachmentDef attachmentDef, String folderURL, ExportSettings exportSettings) {

        Element attachmentRoot = null;

        if(attachmentDef != null) {

            // Each attachment goes into a subdirectory named after its identifier
            String modifiedFolderUrl = folderURL + File.separator + attachmentDef.getIdentifier();
            attachmentRoot = Dom4JUtility.createDocument("attachment");
            // The path attribute is derived from the identifier subfolder, not the shared folder,
            // so it points at where this attachment's file is written.
            String entryPath = ExportUtility.getSalEntryPathFromDirectory(modifiedFolderUrl);

            addAttachmentToXML(attachmentDef, attachmentRoot, entryPath);
            exportToFile(attachmentDef, modifiedFolderUrl);

        }
        return attachmentRoot;
    }

    private void addAttachmentToXML(AttachmentDef attachmentDef, Element parent, String entryPath) {

        parent.addAttribute("name", attachmentDef.getName());
        parent.addAttribute("path", entryPath);
        parent.addAttribute("description", attachmentDef.getDescription());
        parent.addAttribute("identifier", attachmentDef.getIdentifier().toString());
    }

    private void exportToFile(AttachmentDef attachmentDef, String directory) {

        // Failures are printed and rethrown, so export() does not return an element whose file
        // was never written.
        try {
            InputStream inStream = new ByteArrayInputStream(attachmentDef.getData());
            // The file takes the attachment's name, so two attachments with the same name stay
            // apart only because each sits in its own identifier folder.
            File attachmentFolder = new File(directory, attachmentDef.getName());
            // The identifier folder and any missing parents are created first, because
            // saveToFolder is given a full file path inside it.
            attachmentFolder.getParentFile().mkdirs();
            StringUtility.saveToFolder(inStream, attachmentFolder.getAbsolutePath(), true);
            inStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Could not export attachment " + attachmentDef.getName(), e);
        }
    }

}
