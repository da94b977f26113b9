package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;

import org.dom4j.Element;

/**
 * Exports a program specification text as a "program_spec" element with its text per locale.
 */
public class ProgramSpecExporter implements DataStoreConstants {

    public Element export(ProgramSpecDef programSpecDef, ExportSettings exportSettings) {
        return TextExportSupport.export("program_spec", programSpecDef.getIdentifier(), programSpecDef::getText, exportSettings);
    }
}
