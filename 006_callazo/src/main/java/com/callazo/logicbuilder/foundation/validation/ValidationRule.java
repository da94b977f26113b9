package com.callazo.logicbuilder.foundation.validation;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;

/**
 * One rule a control program is checked against before it is compiled.
 */
public interface ValidationRule {

    /**
     * Adds a mistake to the list for each breach of the rule. Stops early when the validation was
     * cancelled.
     */
    void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram,
                  EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList);
}
