/*
 * Checks that RefName.validate returns normally for good names and throws CJDataValueException for
 * bad ones, how RefName.isGlobal treats a '#' name and a plain one, and which paths
 * ExpressionParser.doesPathContainExpressions reports.
 */
package com.callazo.green.common;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rules a new reference name (a cloned operator, a renamed node) must pass. */
class RefNameTest {
    @Test
    void acceptsPlainAndGlobalNames() throws Exception {
        RefName.validate("administrator_1");
        RefName.validate("#eventcategories");
        assertTrue(RefName.isGlobal("#eventcategories"));
        assertFalse(RefName.isGlobal("pump_2"));
    }

    @Test
    void refusesBadNames() {
        // Each case is one kind of bad name, and the last one is 33 characters long.
        // String.valueOf turns null into "null" for the assertion message, so a failing case is
        // named.
        for (String bad : new String[]{null, "", "Admin", "a b", "1st", "~reports", "a/b", "#", "x".repeat(33)})
            assertThrows(CJDataValueException.class, () -> RefName.validate(bad), String.valueOf(bad));
    }

    @Test
    void pathWithAnExpressionNeedsEvaluation() {
        assertFalse(ExpressionParser.doesPathContainExpressions("zone_temp/present_value"));
        assertTrue(ExpressionParser.doesPathContainExpressions("~changetree(lstat)/present_value"));
        assertFalse(ExpressionParser.doesPathContainExpressions(null));
    }
}
