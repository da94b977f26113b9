package com.callazo.logicbuilder.foundation.microblock.compiler;

/**
 * The versions of the compiled format, oldest first.
 */
public enum CompileVersion {
    ThreeZero,
    FourZero,
    FiveZero;

    public boolean isBefore(CompileVersion other) {
        return compareTo(other) < 0;
    }

    public boolean isAfter(CompileVersion other) {
        return compareTo(other) > 0;
    }
}
