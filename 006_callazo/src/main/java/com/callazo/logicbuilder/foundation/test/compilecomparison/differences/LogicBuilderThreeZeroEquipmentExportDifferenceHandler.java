package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;

/**
 * The handler chosen when output is compared with the 3.0 logic builder's equipment export (compile version 3.0).
 */
public class LogicBuilderThreeZeroEquipmentExportDifferenceHandler implements ComparisonDifferenceHandler {

    public CompileVersion getCompileVersion() {
        return CompileVersion.ThreeZero;
    }

    @Override
    public String toString() {
        return "Logic builder 3.0 equipment export";
    }
}
