package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;

/**
 * The handler chosen when output is compared with the 4.0 logic builder's compiled logic (compile version 4.0).
 */
public class LogicBuilderFourZeroDifferenceHandler implements ComparisonDifferenceHandler {

    public CompileVersion getCompileVersion() {
        return CompileVersion.FourZero;
    }

    @Override
    public String toString() {
        return "Logic builder 4.0 logic";
    }
}
