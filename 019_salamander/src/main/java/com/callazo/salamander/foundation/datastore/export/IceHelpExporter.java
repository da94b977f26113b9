package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;

import org.dom4j.Element;

/**
 * Exports a help text as a "help" element with its text per locale.
 */
public class IceHelpExporter implements DataStoreConstants {

    public Element export(IceHelpDef iceHelpDef, ExportSettings exportSettings) {
        return TextExportSupport.export("help", null, iceHelpDef::getHelpText, exportSettings);
    }
}
