/*
 * Exercises the displayed-field rules, each of which returns null for acceptable text and
 * otherwise an error whose English message is checked in full or by a fragment. It covers Modbus
 * register and N2 address numbers, object IDs, byte, integer, real and unsigned rules with
 * adjustable bounds, the way ranges are shown for duration and trend editors, and string length
 * limits, including their equality and reading them from a DOM element. validateCharacter returns
 * 0 for a character that is rejected and the character itself when it is accepted.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.CharacterStringDOMReaderWriter;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DisplayedFieldRulesTest {

    private static final LanguageInfo ENGLISH = new LanguageInfo(Locale.ENGLISH);

    /**
     * Only used where an error is expected; a null result from validate would throw here.
     */
    private static String message(DisplayedFieldError error) {
        return error.getMessage(ENGLISH);
    }

    @Test
    void modbusRegisterNumbersRunFrom1To65535() {
        ModbusRegisterNumberRule rule = new ModbusRegisterNumberRule();
        assertNull(rule.validate("1", EditorType.NONE));
        assertNull(rule.validate("65535", EditorType.NONE));
        // Leading zeros are accepted, so 00042 counts as 42.
        assertNull(rule.validate("00042", EditorType.NONE));
        assertTrue(message(rule.validate("0", EditorType.NONE)).contains("between 1 and 65535"));
        assertTrue(message(rule.validate("65536", EditorType.NONE)).contains("out of range"));
        // Eleven digits, which is beyond the int range, still yields the out-of-range message
        // rather than a parse error.
        assertTrue(message(rule.validate("99999999999", EditorType.NONE)).contains("out of range"));
        // The minus sign counts as an invalid character, so negative text is rejected before any
        // range check.
        assertTrue(message(rule.validate("-5", EditorType.NONE)).contains("invalid characters"));
        // Text made only of blanks counts as empty.
        assertInstanceOf(CannotBeEmptyError.class, rule.validate("  ", EditorType.NONE));
    }

    @Test
    void n2PointAddressesRunFrom1To255() {
        N2PointAddressRule rule = new N2PointAddressRule();
        assertNull(rule.validate("1", null));
        assertNull(rule.validate("0255", null));
        assertTrue(message(rule.validate("256", null)).contains("between 1 and 255"));
        assertTrue(message(rule.validate("0", null)).contains("out of range"));
        // A blank inside the number is an invalid character.
        assertTrue(message(rule.validate("1 2", null)).contains("invalid characters"));
    }

    @Test
    void objectIdsHaveAtMostSevenDigits() {
        ObjectIDRule rule = new ObjectIDRule();
        assertNull(rule.validate("1234567", null));
        // Eight digits are too long even though the value is 1, so the length is checked on the
        // text rather than on the number.
        assertTrue(message(rule.validate("00000001", null)).contains("too long"));
        assertTrue(message(rule.validate("12a45678", null)).contains("invalid characters"));
        // 0 means the letter is rejected as a keystroke.
        assertEquals(0, rule.validateCharacter('x'));
    }

    @Test
    void numericRangesAreInclusiveAndReportedWithTheirBounds() {
        ByteRule byteRule = new ByteRule();
        assertNull(byteRule.validate("255", null));
        assertEquals("The value '256' is out of range. It must be a value between 0 and 255", message(byteRule.validate("256", null)));
        // A minus sign is rejected while the minimum is 0, and accepted once the minimum drops
        // below zero.
        assertEquals(0, byteRule.validateCharacter('-'));
        byteRule.setMinimum(-128);
        assertEquals('-', byteRule.validateCharacter('-'));
        // A doubled minus is a parse error, not a range error.
        assertEquals("--1 is not a valid integer", message(byteRule.validate("--1", null)));

        IntegerRule integerRule = new IntegerRule();
        integerRule.setMinimum(-10);
        integerRule.setMaximum(10);
        assertNull(integerRule.validate("-10", null));
        assertInstanceOf(OutOfRangeError.class, integerRule.validate("11", null));
        // null counts as empty, just as blank text does.
        assertInstanceOf(CannotBeEmptyError.class, integerRule.validate(null, null));

        RealRule realRule = new RealRule();
        realRule.setMinimum(0.5f);
        assertNull(realRule.validate("0.5", null));
        assertInstanceOf(OutOfRangeError.class, realRule.validate("0.4", null));
        // Exponent notation is rejected with the real-number error, not taken as 1000.
        assertInstanceOf(RealRule.RealError.class, realRule.validate("1e3", null));
        assertInstanceOf(RealRule.RealError.class, realRule.validate("1.2.3", null));
    }

    @Test
    void durationRangesAreShownAsDurations() {
        UnsignedIntegerRule rule = new UnsignedIntegerRule();
        rule.setMaximum(3600);
        // Under DURATION_HMS the number is in seconds: 3601 is shown as 1:00:01 and the maximum of
        // 3600 as 1:00:00; under TREND the same maximum reads as 0:00:36 and 6100 reads as
        // 0:01:01.
        assertNull(rule.validate("3600", EditorType.DURATION_HMS));
        assertEquals("The value '1:00:01' is out of range. It must be a value between 0:00:00 and 1:00:00",
                message(rule.validate("3601", EditorType.DURATION_HMS)));
        // trend intervals are kept in hundredths of a second
        assertEquals("The value '0:01:01' is out of range. It must be a value between 0:00:00 and 0:00:36",
                message(rule.validate("6100", EditorType.TREND)));
        // A plain integer editor shows the value and the bounds unformatted.
        assertEquals("The value '3601' is out of range. It must be a value between 0 and 3600",
                message(rule.validate("3601", EditorType.INT)));
        rule.setMinimum(-1);
        // A negative minimum does not let -1 through, and the unsigned rule rejects it with its
        // own error.
        assertInstanceOf(UnsignedIntegerRule.UnsignedIntegerError.class, rule.validate("-1", null));
    }

    @Test
    void characterStringsAreLimitedInLength() {
        // A limit of -1 means no limit.
        assertNull(new CharacterStringRule(-1).validate("any length at all", null));
        assertNull(new CharacterStringRule(5).validate("hello", null));
        assertEquals("Value too long. Maximum: 5 Current length: 6", message(new CharacterStringRule(5).validate("hello!", null)));
        // The cast fixes the argument's static type, and that type decides which equals overload
        // Java picks.
        assertTrue(new CharacterStringRule(5).equals((DisplayedFieldRule) new CharacterStringRule(5)));
        assertFalse(new CharacterStringRule(5).equals((DisplayedFieldRule) new CharacterStringRule(6)));

        // a definition file gives the limit as an attribute; without it the length is unlimited
        DisplayedFieldRule fromFile = new CharacterStringDOMReaderWriter().read(new Element("chrstr").setAttribute("maxlength", "8"));
        // The maxlength attribute of 8 gives a rule equal to one built with 8.
        assertTrue(fromFile.equals(new CharacterStringRule(8)));
        assertTrue(new CharacterStringDOMReaderWriter().read(new Element("chrstr")).equals(new CharacterStringRule(-1)));
    }
}
