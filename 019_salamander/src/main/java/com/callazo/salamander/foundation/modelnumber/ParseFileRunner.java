package com.callazo.salamander.foundation.modelnumber;

import com.callazo.opentools.publicapi.modelnumber.ParseResults;
import com.callazo.opentools.publicapi.xml.ImportXmlResult;

import java.io.InputStream;

/**
 * Runs a model-number parse file. A parse file is stored as bytes only (the "data" column of the
 * library's parse_file table); the language of its script is nowhere in the tree, so no parse file
 * can be run: every run is refused.
 */
public class ParseFileRunner {
    private ParseFileRunner() {
    }

    public static ParseResults run(InputStream parseFile, String modelNumber, String serialNumber) {
        throw new UnsupportedOperationException("Parse file not run: its script language is not known");
    }

    public static ParseResults run(InputStream parseFile, ImportXmlResult xmlOptions) {
        throw new UnsupportedOperationException("Parse file not run: its script language is not known");
    }
}
