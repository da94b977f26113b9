/*
 * Exports one bacview file: its bytes go into a subfolder named after its identifier, and a dom4j
 * "bacview_file" element records the file name, the entry path of that subfolder and the
 * identifier. A null definition returns null and writes nothing.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.dom4j.Element;

public class BacviewFileExporter implements DataStoreConstants {

    public Element export(BacviewFileDef bacviewFileDef, String exportLocation, ExportSettings exportSettings) {

        Element bacviewFileRoot = null;

        if(bacviewFileDef != null) {

            // Each bacview file goes into a subdirectory named after its identifier
            String modifiedLocation = exportLocation + File.separator + bacviewFileDef.getIdentifier();
            bacviewFileRoot = Dom4JUtility.createDocument("bacview_file");
            // The same name is used for the attribute and for the file on disk, so the element
            // names exactly the file that exportBacviewFile writes.
            String fileName = bacviewFileDef.getFileName();
            bacviewFileRoot.addAttribute("name", fileName);

            String entryPath = ExportUtility.getSalEntryPathFromDirectory(modifiedLocation);
            bacviewFileRoot.addAttribute("path", entryPath);

            bacviewFileRoot.addAttribute("identifier", bacviewFileDef.getIdentifier().toString());
            exportBacviewFile(fileName, bacviewFileDef, modifiedLocation);
        }
        return bacviewFileRoot;
    }

    private void exportBacviewFile(String fileName, BacviewFileDef bacviewFileDef, String exportLocation) {

        // Errors are rethrown, so the returned element never names a file that was not written.
        try {
            ByteArrayInputStream aByteArrayInputStream = new ByteArrayInputStream(bacviewFileDef.getData());
            // The target is subfolder plus file name; for identifier 42 and name panel.bin under
            // location out, the file is out/42/panel.bin.
            StringUtility.saveToFolder(aByteArrayInputStream, exportLocation + File.separator + fileName, true);
        } catch (Exception e) {
            throw new IllegalStateException("Could not export bacview file " + fileName + " to " + exportLocation, e);
        }
    }
}
