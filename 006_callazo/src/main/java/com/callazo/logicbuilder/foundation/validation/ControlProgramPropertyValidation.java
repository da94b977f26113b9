package com.callazo.logicbuilder.foundation.validation;

/**
 * Checks the property values of a control program as the user edits them.
 */
public interface ControlProgramPropertyValidation {
}
