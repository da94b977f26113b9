/*
 * Checks two classification rules against small programs built with the TestLogic helpers. Each
 * validator gets a cancellation stub, a program, a classification and an ErrorList to fill. The
 * classification is passed apart from the program's own, and the assertions pin down four things:
 * which of the two classifications decides, how a block nested in a multiblock is reported with
 * its heritage, how bad each mistake is, and that a cancelled run reports nothing.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.mistake.AllowedForEquipmentClassificationMicroblockMistake;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import static com.callazo.logicbuilder.foundation.TestLogic.microblock;
import static com.callazo.logicbuilder.foundation.TestLogic.multiblock;
import static com.callazo.logicbuilder.foundation.TestLogic.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClassificationRulesTest {

    private static final EquipmentClassification NORMAL = EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;
    private static final EquipmentClassification INTEGRATOR = EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR;

    /**
     * Stands in for ValidationCancellation through a dynamic proxy. hasValidationBeenCanceled
     * answers the given flag. Every other call throws UnsupportedOperationException, Object
     * methods such as toString included, so a validator that asks anything else fails the test.
     */
    private static ValidationCancellation cancelled(boolean cancelled) {
        return (ValidationCancellation) Proxy.newProxyInstance(ClassificationRulesTest.class.getClassLoader(), new Class<?>[]{ValidationCancellation.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("hasValidationBeenCanceled")) return cancelled;
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void microblocksMustBeAllowedForTheClassification() {
        // znOnly carries only PSM in the helper's first list. notForNormal carries only NORMAL in
        // the second. anywhere carries neither list.
        Microblock znOnly = microblock("zn1", "m$znonly", Collections.singletonList(EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM), Collections.emptyList());
        Microblock notForNormal = microblock("nn1", "m$notnormal", Collections.emptyList(), Arrays.asList(NORMAL));
        Microblock anywhere = microblock("any1", "m$any", Collections.emptyList(), Collections.emptyList());
        Multiblock custom = multiblock("custom1", page(notForNormal));
        // The page order is anywhere, znOnly, custom, so the expected mistakes come out with
        // znOnly first and the block nested in custom second.
        ControlProgram program = new ControlProgram(page(anywhere, znOnly, custom), NORMAL);

        ErrorList mistakes = new ErrorList();
        new AllowedForEquipmentClassificationMicroblockValidator().validate(cancelled(false), program, NORMAL, mistakes);
        assertEquals(2, mistakes.size());
        assertTrue(mistakes.hasFatalErrors());
        assertInstanceOf(AllowedForEquipmentClassificationMicroblockMistake.class, mistakes.get(0));
        assertSame(znOnly, mistakes.get(0).getSources().get(0).getSource());
        // The nested source keeps the chain of multiblocks above the block, here just custom, and
        // that chain must equal what ErrorHolder computes by searching the program.
        ErrorHolder.Source nested = mistakes.get(1).getSources().get(0);
        assertSame(notForNormal, nested.getSource());
        assertEquals(Arrays.asList(custom), nested.getHeritage().getMultiblocks());
        assertEquals(nested.getHeritage(), ErrorHolder.getMultiblockHeritageStack(notForNormal, program));

        ErrorList none = new ErrorList();
        // The program stays NORMAL while PSM is passed, and no mistake is expected, so the rule
        // checks against the argument.
        new AllowedForEquipmentClassificationMicroblockValidator().validate(cancelled(false), program, EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM, none);
        assertTrue(none.isEmpty());
        ErrorList afterCancel = new ErrorList();
        new AllowedForEquipmentClassificationMicroblockValidator().validate(cancelled(true), program, NORMAL, afterCancel);
        assertTrue(afterCancel.isEmpty());
    }

    @Test
    void ccnDevicesNeedTheIntegratorClassification() {
        // The block sits one multiblock down, so the rule has to look inside custom1 to find it.
        Microblock ccn = microblock("ccn1", IvuIntegratorValidator.ccnDeviceDefinition, 0, 0);
        LogicBlock inside = page(ccn);
        ControlProgram program = new ControlProgram(page(multiblock("custom1", inside)), NORMAL);

        ErrorList mistakes = new ErrorList();
        new IvuIntegratorValidator().validate(cancelled(false), program, NORMAL, mistakes);
        assertEquals(1, mistakes.size());
        assertEquals(ErrorLevel.FATAL, mistakes.getHighestErrorLevel());

        ErrorList none = new ErrorList();
        // Both runs share one list. The first passes INTEGRATOR with a NORMAL program, and the
        // second passes NORMAL with an INTEGRATOR program. The list stays empty, so INTEGRATOR on
        // either side is enough.
        new IvuIntegratorValidator().validate(cancelled(false), program, INTEGRATOR, none);
        new IvuIntegratorValidator().validate(cancelled(false), new ControlProgram(page(ccn), INTEGRATOR), NORMAL, none);
        assertFalse(none.hasFatalErrors());
        assertTrue(none.isEmpty());
    }
}
