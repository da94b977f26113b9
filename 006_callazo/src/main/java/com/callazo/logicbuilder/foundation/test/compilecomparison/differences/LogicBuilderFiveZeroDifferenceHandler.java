package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;

/**
 * The handler chosen when output is compared with the 5.0 logic builder's compiled logic (compile version 5.0).
 */
public class LogicBuilderFiveZeroDifferenceHandler implements ComparisonDifferenceHandler {

    public CompileVersion getCompileVersion() {
        return CompileVersion.FiveZero;
    }

    @Override
    public String toString() {
        return "Logic builder 5.0 logic";
    }
}
