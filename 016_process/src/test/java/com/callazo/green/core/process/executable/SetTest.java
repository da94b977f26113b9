/*
 * Tests the set command's listing, where each line shows the value and the layer that defines it.
 * It covers a system property alone, then one name set both as a product setting and as a system
 * property. It checks that the product setting is listed first.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SetTest {
    @Test
    void listsTheSystemPropertiesBelowTheProductsSettings() throws Exception {
        ShellFixture.Result r = ShellFixture.gsh("set java.version", "");
        assertEquals(0, r.status, r.err);
        // Lines are split on \r?\n so that either line ending works. Pattern.quote makes the JVM
        // version match literally, and one or more spaces come before the layer name.
        assertTrue(java.util.Arrays.asList(r.out.split("\r?\n")).stream().anyMatch(line -> line.matches(
                "java\\.version=" + java.util.regex.Pattern.quote(System.getProperty("java.version")) + " +defined in System Properties")), r.out);

        // a product setting is listed over the system property of that name, each with its layer
        System.setProperty("settest.layered", "system");
        try {
            ShellFixture.gsh("set settest.layered=product", "");
            String out = ShellFixture.gsh("set settest.layered", "").out;
            // The product setting's line, with layer Unknown, must come before the system
            // property's line.
            assertTrue(out.matches("settest\\.layered=product +defined in Unknown\\r?\\n"
                    + "settest\\.layered=system +defined in System Properties\\r?\\n"), out);
        } finally {
            // The finally block sets the product setting to an empty value and clears the system
            // property, so both steps run even when an assertion fails.
            ShellFixture.gsh("set settest.layered=", "");
            System.clearProperty("settest.layered");
        }
    }
}
