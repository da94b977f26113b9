package com.callazo.logicbuilder.foundation.test;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * One property value a test sets on a microblock (TestFoundationCreator.setMicroblockProperty):
 * the path, the value, the value set it is set in, and whether setting it is expected to fail.
 */
public class SetPropertyHolder {
    private final Path path;
    private final String newValue;
    private final ValueSetIdentifier valueSetIdentifier;
    private final boolean expectedError;

    public SetPropertyHolder(Path path, String newValue, ValueSetIdentifier valueSetIdentifier, boolean expectedError) {
        this.path = path;
        this.newValue = newValue;
        this.valueSetIdentifier = valueSetIdentifier;
        this.expectedError = expectedError;
    }

    public Path getPath() {
        return path;
    }

    public String getNewValue() {
        return newValue;
    }

    public ValueSetIdentifier getValueSetIdentifier() {
        return valueSetIdentifier;
    }

    public boolean isExpectedError() {
        return expectedError;
    }
}
