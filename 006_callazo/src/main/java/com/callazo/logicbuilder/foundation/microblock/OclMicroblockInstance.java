package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * A microblock (definition "m$ocl") whose behaviour is written as OCL text, held in the property
 * at OCL_TEXT_PATH. The concrete microblock model it is built on is not in the tree yet, so this
 * names only what the rules read of it.
 */
public abstract class OclMicroblockInstance implements Microblock {

    /** Where the OCL text is kept among the microblock's properties. */
    public static final Path OCL_TEXT_PATH = new PathInstance("CHRSTR[@reference-name='ocl']", "value");

    /**
     * @return the value set the microblock's own values are read from.
     */
    public abstract ValueSetIdentifier getDefaultValueSetIdentifier();
}
