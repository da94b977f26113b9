/*
 * Builds a page with two blocks whose reference names differ only in letter case, a block limited
 * to the PSM classification and a block of the CCN device definition, then validates it once under
 * the program's stored normal classification and once under PSM. The stored run reports three
 * errors, at least one of them fatal, with the duplicate-name error first and a classification
 * mistake second. The PSM run reports one error fewer, and the duplicate-name error still comes
 * first.
 */
package com.callazo.logicbuilder.foundation.validation;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.validation.mistake.AllowedForEquipmentClassificationMicroblockMistake;
import com.callazo.logicbuilder.foundation.validation.rules.IvuIntegratorValidator;
import com.callazo.logicbuilder.foundation.validation.rules.ReferenceNameValidator;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static com.callazo.logicbuilder.foundation.TestLogic.microblock;
import static com.callazo.logicbuilder.foundation.TestLogic.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValidationServiceTest {

    @Test
    void everyRuleChecksTheProgramForItsStoredOrAGivenClassification() {
        Microblock fan = microblock("fan", "m$bo", 0, 0);
        // fan and FAN still count as duplicates, so the name comparison ignores letter case.
        Microblock otherFan = microblock("FAN", "m$bo", 0, 0);
        Microblock psmOnly = microblock("psm1", "m$psm", Collections.singletonList(EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM), Collections.emptyList());
        // Uses the validator's own CCN device definition name as the block's definition.
        Microblock ccn = microblock("ccn1", IvuIntegratorValidator.ccnDeviceDefinition, 0, 0);
        ControlProgram program = new ControlProgram(page(fan, otherFan, psmOnly, ccn), EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
        ValidationService validationService = new ValidationService();

        ErrorList asStored = new ErrorList();
        validationService.validateImmediately(program, asStored);
        // Only the first two of the three errors are checked by type.
        assertEquals(3, asStored.size());
        assertTrue(asStored.hasFatalErrors());
        assertInstanceOf(ReferenceNameValidator.DuplicateReferenceNameError.class, asStored.get(0));
        assertInstanceOf(AllowedForEquipmentClassificationMicroblockMistake.class, asStored.get(1));

        ErrorList asPsm = new ErrorList();
        // Passing a classification validates the same program as if it had that classification
        // instead of the stored normal one.
        validationService.validateImmediately(program, EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM, asPsm);
        assertEquals(2, asPsm.size());
        assertInstanceOf(ReferenceNameValidator.DuplicateReferenceNameError.class, asPsm.get(0));
    }
}
