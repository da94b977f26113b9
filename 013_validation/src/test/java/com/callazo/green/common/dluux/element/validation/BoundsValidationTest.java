/*
 * Checks the four bound validators. The numeric ones compare values as decimals and reject text
 * that does not parse, or null. The alphanumeric ones compare strings. All of them are strict, so
 * a value equal to the bound fails, and the numeric messages show the bound unquoted while the
 * alphanumeric ones quote it.
 */
package com.callazo.green.common.dluux.element.validation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BoundsValidationTest {

    @Test
    void numericBoundsKeepDecimalsAndRejectUnparseable() {
        Validate less = new ValidateLessThanBoundsNumeric("5.5");
        assertTrue(less.isValid("5.2"));
        assertFalse(less.isValid("5.5"));
        assertFalse(less.isValid("abc"));
        assertFalse(less.isValid(null));
        assertEquals("The value entered must be less than 5.5.", less.getErrorMessage());

        Validate greater = new ValidateGreaterThanBoundsNumeric(3.7);
        assertTrue(greater.isValid("3.9"));
        assertFalse(greater.isValid("3.7"));
        assertEquals("The value entered must be greater than 3.7.", greater.getErrorMessage());
        // A bound given as the string "10" still compares numerically with "10.5", and its message
        // shows "10" as given rather than as 10.0.
        assertTrue(new ValidateGreaterThanBoundsNumeric("10").isValid("10.5"));
        assertEquals("The value entered must be greater than 10.", new ValidateGreaterThanBoundsNumeric("10").getErrorMessage());
    }

    @Test
    void alphanumericBoundsCompareLexicographically() {
        Validate greater = new ValidateGreaterThanBoundsAlphanumeric("9");
        // '1' sorts before '9', so "10" is below "9" as a string.
        assertFalse(greater.isValid("10"));
        assertFalse(greater.isValid("9"));
        assertEquals("The value entered must be greater than '9'.", greater.getErrorMessage());

        Validate less = new ValidateLessThanBoundsAlphanumeric("b");
        assertTrue(less.isValid("a"));
        // "b" is a prefix of "bx", so "bx" sorts after it and is not less.
        assertFalse(less.isValid("bx"));
        assertEquals("The value entered must be less than 'b'.", less.getErrorMessage());
    }
}
