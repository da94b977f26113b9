package com.callazo.logicbuilder.foundation.shape;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * Something that can give the text value of a property path in a value set.
 */
public interface Evaluator {

    /**
     * @return the text value at the path in the value set, or null when there is none.
     */
    String evaluateTextValue(Path path, ValueSetIdentifier valueSetIdentifier);
}
