/*
 * Checks that a comparison difference handler is found by its name, with unknown names falling
 * back to the strict handler, and which handlers each compile version offers.
 */
package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static com.callazo.logicbuilder.foundation.test.compilecomparison.differences.ComparisonDifferenceHandlerConstants.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The handlers offered for a compile version (the strict one always among them) and a handler
 * found by its name.
 */
class ComparisonDifferenceHandlerConstantsTest {

    @Test
    void handlersAreOfferedByVersionAndFoundByName() {
        // A handler's toString is the name that get looks it up by.
        assertSame(LOGIC_BUILDER_FOUR_ZERO_LOGIC, get(LOGIC_BUILDER_FOUR_ZERO_LOGIC.toString()));
        assertSame(NO_DIFFERENCES_ALLOWED, get("no such handler"), "an unknown name falls back to the strict handler");

        // The strict handler comes first in each list, followed by the single handler for that
        // version.
        assertEquals(Arrays.asList(NO_DIFFERENCES_ALLOWED, LOGIC_BUILDER_THREE_ZERO_EQUIPMENT_EXPORT),
                getAvailableComparisonDifferenceHandlers(CompileVersion.ThreeZero));
        assertEquals(Arrays.asList(NO_DIFFERENCES_ALLOWED, LOGIC_BUILDER_FIVE_ZERO_LOGIC),
                getAvailableComparisonDifferenceHandlers(CompileVersion.FiveZero));
    }
}
