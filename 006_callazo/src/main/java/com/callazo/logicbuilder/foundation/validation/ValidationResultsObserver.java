package com.callazo.logicbuilder.foundation.validation;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;

/**
 * Told the mistakes found when a control program is validated, or that a validation was given up.
 */
public interface ValidationResultsObserver {
    void validationResultsChanged(ErrorList errorList, ControlProgram controlProgram);

    void validationCanceled();
}
