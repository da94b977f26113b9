package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.validation.ValidationResultsObserver;

/**
 * Keeps the mistakes the last validation found, and the program they belong to.
 */
public class ErrorContainer implements ValidationResultsObserver {
    private ControlProgram currentControlProgram;
    private ErrorList errors;

    /** The program the mistakes belong to, or null before any validation. */
    public ControlProgram getCurrentControlProgram() {
        return currentControlProgram;
    }

    /** The mistakes found, or null before any validation. */
    public ErrorList getErrors() {
        return errors;
    }

    public void validationResultsChanged(ErrorList errorList, ControlProgram controlProgram) {
        this.errors = errorList;
        this.currentControlProgram = controlProgram;
    }

    public void validationCanceled() {
        errors = null;
        currentControlProgram = null;
    }
}
