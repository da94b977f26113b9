package com.callazo.logicbuilder.foundation.microblock.compiler;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Locale;

/**
 * How a microblock definition is named in the compiled program controllers load.
 */
public class CompiledDefinition {

    /**
     * @return the name the compiled program gives the microblock's definition: the name the
     *         microblock was placed with (a multiblock's is the one its program gave it), in
     *         every language and value set.
     */
    public String getDefinitionName(Microblock microblock, Locale locale, ValueSetIdentifier valueSetIdentifier) {
        return microblock.getDefinitionName();
    }
}
