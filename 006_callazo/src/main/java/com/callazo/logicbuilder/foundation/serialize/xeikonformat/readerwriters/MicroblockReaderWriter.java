package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.serialize.CouldNotReadPropertyError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * Reads the microblocks of a file in the Xeikon format. So far it holds the warning its property
 * errors are told apart by.
 */
public class MicroblockReaderWriter {

    /**
     * A property value its choice list lacks, kept as a custom choice: a warning the user may
     * correct, not an error.
     */
    public static class CustomChoiceWarning extends CouldNotReadPropertyError.ErrorInformation {
        public CustomChoiceWarning(String eikonProperty, Path path, String value, String errorMessage, ValueSetIdentifier valueSetIdentifier) {
            super(eikonProperty, path, value, errorMessage, true, valueSetIdentifier);
        }
    }
}
