package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * Something that can describe itself to the user, in the language of a value set.
 */
public interface UserDisplayable {

    String getShortDescription(ValueSetIdentifier valueSetIdentifier);

    String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier);
}
