package com.callazo.green.common.dluux.element.validation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BoundsValidationTest {

    @Test
    void numericBoundsTruncateAndRejectUnparseable() {
        Validate less = new ValidateLessThanBoundsNumeric("5");
        assertTrue(less.isValid("4.9"));
        assertFalse(less.isValid("5.0"));
        assertFalse(less.isValid("abc"));
        assertFalse(less.isValid(null));
        assertEquals("The value entered must be less than 5.", less.getErrorMessage());

        Validate greater = new ValidateGreaterThanBoundsNumeric(-2.7);
        assertTrue(greater.isValid("-1"));
        assertFalse(greater.isValid("-2.9"));
        assertEquals("The value entered must be greater than -2.", greater.getErrorMessage());
    }

    @Test
    void alphanumericBoundsCompareLexicographically() {
        Validate greater = new ValidateGreaterThanBoundsAlphanumeric("9");
        assertFalse(greater.isValid("10"));
        assertFalse(greater.isValid("9"));
        assertEquals("The value entered must be greater than '9'.", greater.getErrorMessage());

        Validate less = new ValidateLessThanBoundsAlphanumeric("b");
        assertTrue(less.isValid("a"));
        assertFalse(less.isValid("B".toLowerCase() + "x"));
        assertEquals("The value entered must be less than 'b'.", less.getErrorMessage());
    }
}
