package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

/**
 * Told when the value set edited changes, or the value sets there are.
 */
public interface ValueSetObserver {

    /** Another value set of the lord is edited now. */
    void currentValueSetChanged(ValueSetIdentifierLord valueSetIdentifierLord, ValueSetIdentifier currentValueSetIdentifier, Object changedBy);

    /** Value sets were added to the lord, removed or changed. */
    void availableValueSetsChanged(ValueSetIdentifierLord valueSetIdentifierLord);
}
