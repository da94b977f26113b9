/*
 * Checks that the reference-name validator reports names that clash across a multiblock and names
 * that are refused outright. Here "Fan" at the top level and "fan" inside a multiblock make one
 * duplicate error, and a block named "program" makes an invalid-name error.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import static com.callazo.logicbuilder.foundation.TestLogic.microblock;
import static com.callazo.logicbuilder.foundation.TestLogic.multiblock;
import static com.callazo.logicbuilder.foundation.TestLogic.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReferenceNameValidatorTest {

    /**
     * The proxy answers only hasValidationBeenCanceled, always with false, so validation runs to
     * the end; any other call on it throws.
     */
    private static final ValidationCancellation RUNNING = (ValidationCancellation) Proxy.newProxyInstance(ReferenceNameValidatorTest.class.getClassLoader(),
            new Class<?>[]{ValidationCancellation.class}, (proxy, method, args) -> {
                if (method.getName().equals("hasValidationBeenCanceled")) return false;
                throw new UnsupportedOperationException(method.getName());
            });

    @Test
    void referenceNamesMustBeUniqueAndNotReserved() {
        // "Fan" and "fan" differ only in case, yet they are reported as duplicates.
        Microblock fan = microblock("Fan", "m$bo", 0, 0);
        Microblock innerFan = microblock("fan", "m$bo", 0, 0);
        // The name "program" is the one the validator rejects as invalid.
        Microblock program = microblock("program", "m$ai", 0, 0);
        // innerFan lives inside the `custom` multiblock, so its clash with `fan` crosses the
        // multiblock boundary.
        Multiblock custom = multiblock("custom", page(innerFan));
        ControlProgram controlProgram = new ControlProgram(page(fan, custom, program), EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);

        ErrorList mistakes = new ErrorList();
        new ReferenceNameValidator().validate(RUNNING, controlProgram, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL, mistakes);

        // Two errors: one duplicate covering both fans, and one for "program".
        assertEquals(2, mistakes.size());
        assertTrue(mistakes.hasFatalErrors());
        ReferenceNameValidator.DuplicateReferenceNameError duplicate = (ReferenceNameValidator.DuplicateReferenceNameError) mistakes.get(0);
        // The duplicate is reported under the lower-case "fan", not "Fan".
        assertEquals("fan", duplicate.getReferenceName());
        assertEquals(2, duplicate.getSources().size());
        // The second source's heritage records the `custom` multiblock it was found in, so the
        // error can point into that multiblock.
        assertEquals(Arrays.asList(custom), duplicate.getSources().get(1).getHeritage().getMultiblocks());
        assertInstanceOf(ReferenceNameValidator.InvalidReferenceNameError.class, mistakes.get(1));
    }
}
