/*
 * Runs the equipment-classification validator on a program holding one block it rejects for the
 * normal classification, and validates malformed text with a real-number rule, then checks that
 * both messages render as English sentences.
 */
package com.callazo.logicbuilder.foundation.validation;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.validation.displayedfields.RealRule;
import com.callazo.logicbuilder.foundation.validation.rules.AllowedForEquipmentClassificationMicroblockValidator;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.Locale;

import static com.callazo.logicbuilder.foundation.TestLogic.microblock;
import static com.callazo.logicbuilder.foundation.TestLogic.page;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The messages of a validation rule and of a value validator read as words in the application's language. */
class ValidationMessageTextTest {

    @Test
    void validationMessagesReadAsWords() {
        EquipmentClassification normal = EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;
        // The block's definition name, m$notnormal, is the name that appears in the message below.
        ControlProgram program = new ControlProgram(page(microblock("nn1", "m$notnormal", Collections.emptyList(), Collections.singletonList(normal))), normal);
        ErrorList mistakes = new ErrorList();
        // The validator adds its findings to mistakes, so the first entry is the classification
        // mistake read below.
        new AllowedForEquipmentClassificationMicroblockValidator().validate(() -> false, program, normal, mistakes);
        LanguageInfo english = new LanguageInfo(Locale.ENGLISH);

        assertEquals("The microblock m$notnormal is not allowed in the equipment classification of this program", mistakes.get(0).getMessage(english));
        // The rule is given null as its editor type, and the rejected text is quoted back in the
        // message.
        assertEquals("1.2.3 is not a valid real number", new RealRule().validate("1.2.3", null).getMessage(english));
    }
}
