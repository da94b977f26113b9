package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;

import org.dom4j.Element;

/**
 * Exports a configuration text as a "configuration_text" element with its text per locale.
 */
public class ConfigurationTextExporter implements DataStoreConstants {

    public Element export(ConfigurationTextDef configurationTextDef, ExportSettings exportSettings) {
        return TextExportSupport.export("configuration_text", configurationTextDef.getIdentifier(),
                configurationTextDef::getConfigurationText, exportSettings);
    }
}
