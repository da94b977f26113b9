package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;

/**
 * One way of comparing two compiled outputs of one program, chosen by the compile version compared
 * with (the comparison itself is not in the tree). A handler is known by its toString() text.
 */
public interface ComparisonDifferenceHandler {

    /**
     * @return the compile version whose output the handler compares against, or null when it fits
     *         every version
     */
    CompileVersion getCompileVersion();
}
