/*
 * Holds a parse file together with the parse results it gave, as a pair set once in the
 * constructor and never changed; getParseFile returns the file.
 */
package com.callazo.salamander.foundation.modelnumber;

import com.callazo.opentools.publicapi.modelnumber.ParseResults;
import com.callazo.salamander.foundation.project.ParseFile;

/**
 * A parse file that matched, with the results it gave.
 */
public class ParserInfo {
    private final ParseFile parseFile;
    private final ParseResults parseResults;

    public ParserInfo(ParseFile parseFile, ParseResults parseResults) {
        this.parseFile = parseFile;
        this.parseResults = parseResults;
    }

    public ParseFile getParseFile() {
        return parseFile;
    }
}
