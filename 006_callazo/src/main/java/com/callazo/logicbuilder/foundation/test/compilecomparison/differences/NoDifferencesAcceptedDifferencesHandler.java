package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;

/**
 * The strict comparison: the two outputs must be the same, whatever the version.
 */
public class NoDifferencesAcceptedDifferencesHandler implements ComparisonDifferenceHandler {

    public CompileVersion getCompileVersion() {
        return null;
    }

    @Override
    public String toString() {
        return "No differences accepted";
    }
}
