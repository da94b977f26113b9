package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;

/**
 * The versions of the logic builder's formats this build writes.
 */
public final class LogicBuilderVersion {
    /** The compiled format version programs are compiled in unless another is asked for: the newest. */
    public static final CompileVersion CURRENT_COMPILE_VERSION = CompileVersion.FiveZero;

    private LogicBuilderVersion() {
    }
}
