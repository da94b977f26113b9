package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

/**
 * The service that tells the rest of the program about changes to the value sets.
 */
public interface ValueSetService {

    /**
     * Called once after value sets were added, removed or changed in the lord.
     */
    void notifyAvailableValueSetsChanged(ValueSetIdentifierLord valueSetIdentifierLord);
}
