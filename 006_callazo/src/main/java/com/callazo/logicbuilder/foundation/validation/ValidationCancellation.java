package com.callazo.logicbuilder.foundation.validation;

/**
 * Tells a running validation whether the user has cancelled it.
 */
public interface ValidationCancellation {

    boolean hasValidationBeenCanceled();
}
