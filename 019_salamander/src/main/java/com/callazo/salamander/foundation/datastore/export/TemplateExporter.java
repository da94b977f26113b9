/*
 * Copies the raw bytes of each template in the cross database into a file in one folder, naming
 * the file after the template's reference name and type.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.TemplateMapper;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * Exports every template of the library as "&lt;reference name&gt;.&lt;type&gt;" into the template
 * folder (FileConnection reads "template/" + name + extension).
 */
public class TemplateExporter {

    public void exportAllToFile(String directory, ExportSettings exportSettings) throws Exception {
        // Creates the folder and any missing parent folders first. mkdirs returns false when the
        // folder already exists, and that result is ignored.
        new File(directory).mkdirs();
        for (TemplateDef template : TemplateMapper.findAll(exportSettings.getSalCrossDatabase())) {
            // A template without data produces no file, not an empty one.
            if (template.getData() == null)
                continue;
            StringUtility.saveToFolder(new ByteArrayInputStream(template.getData()),
                    directory + File.separator + template.getReferenceName() + "." + template.getType(), true);
        }
    }
}
