package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.SimpleLayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;

/**
 * A microblock (definition "m$ocl") whose behaviour is written as OCL text, held in the property
 * at OCL_TEXT_PATH. Each OCL microblock holds the layout it is drawn and laid out in.
 */
public class OclMicroblockInstance extends MicroblockInstance {

    /** Where the OCL text is kept among the microblock's properties. */
    public static final Path OCL_TEXT_PATH = new PathInstance("CHRSTR[@reference-name='ocl']", "value");

    private final LayoutDefinition layoutDefinition = new SimpleLayoutDefinition(Color.WHITE);

    protected OclMicroblockInstance(MicroblockDefinition microblockDefinition, ValueSetIdentifier valueSetIdentifier) {
        super(microblockDefinition, valueSetIdentifier);
    }

    /** @return the layout this microblock is drawn and laid out in. */
    public LayoutDefinition getLayoutDefinition() {
        return layoutDefinition;
    }
}
