package com.callazo.logicbuilder.foundation.valueset;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

/**
 * The property values of one microblock that differ from its definition's defaults, kept per
 * value set. A value set that does not override a value uses the default value set's value.
 */
public interface PropertyOverrides {

    String getPropertyValue(ValueSetIdentifier valueSetIdentifier, Path path);

    /**
     * @return false when the path is not a property of the microblock.
     */
    boolean setPropertyValue(ValueSetIdentifier valueSetIdentifier, Path path, String newValue);

    void visitOverrides(ValueSetIdentifier valueSetIdentifier, Microblock.OverrideVisitor overrideVisitor);

    void visitOverrides(Microblock.OverrideVisitor overrideVisitor);

    ValueSetIdentifier getDefaultValueSetIdentifier();

    /**
     * @return true when a value set other than the default one has its own value at the path.
     */
    boolean isOverridden(ValueSetIdentifier valueSetIdentifier, Path path);

    void swapValueSetIdentifierInstances(ValueSetIdentifier existingValueSetIdentifier, ValueSetIdentifier newValueSetIdentifier);
}
