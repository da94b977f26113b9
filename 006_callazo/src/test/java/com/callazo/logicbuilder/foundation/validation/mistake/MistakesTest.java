/*
 * Checks the error level and English message of several mistake types, using a language backed by
 * an in-memory resource bundle so the message patterns come from this test rather than from
 * resource files. It also checks which sources a connection mistake keeps and how ErrorLevel picks
 * the more severe of two levels.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.TestLogic;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.util.Arrays;

import java.util.ListResourceBundle;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class MistakesTest {

    private static final LanguageInfo ENGLISH = new LanguageInfo(Locale.US, new ListResourceBundle() {
        protected Object[][] getContents() {
            // Only three keys have text here, and in the reserved-name pattern the doubled quotes
            // come out as single quotes, as that assertion shows.
            return new Object[][]{
                    {"Too_many_MBs_of_type_0", "There are too many {0} microblocks ({1})."},
                    {"reference_name_is_reserved", "The reference name ''{0}'' is reserved."},
                    {"restricted_microblock_mistake", "{0} is restricted."}};
        }
    });

    @Test
    void mistakesCarryTheirLevelAndLocalizedMessage() {
        ErrorHolder tooMany = new TooManyOfMicroblockTypeMistake("BACnet_objects", 1000);
        assertEquals(ErrorLevel.WARNING, tooMany.getErrorLevel());
        // The count of 1000 appears without a grouping separator.
        assertEquals("There are too many BACnet_objects microblocks (1000).", tooMany.getMessage(ENGLISH));

        ErrorHolder reserved = new ReferenceNameReservedMistake("present_value");
        assertEquals(ErrorLevel.FATAL, reserved.getErrorLevel());
        assertEquals("The reference name 'present_value' is reserved.", reserved.getMessage(ENGLISH));
        assertEquals("m$pid is restricted.", new RestrictedMicroblockMistake("m$pid").getMessage(ENGLISH));
        // This mistake has no pattern in the bundle yet still yields full text with the duplicated
        // ID.
        assertEquals("Duplicated Object ID: 1001", new ObjectIDDuplicationMistake("1001").getMessage(ENGLISH));
        // without a text for its key, the key itself is the pattern
        assertEquals("not_allowed_for_equipment_classification_microblock_mistake",
                new AllowedForEquipmentClassificationMicroblockMistake("m$ccndev").getMessage(ENGLISH));

        // connection mistakes name every container of the connection, last one first
        Microblock block = TestLogic.microblock("ai1", "m$ai", 1, 1);
        // A horizontal wire from (8, 16) to (40, 16).
        Wire wire = new Wire(Arrays.asList(new Point(8, 16), new Point(40, 16)));
        MultiblockHeritageStack top = new MultiblockHeritageStack(TestLogic.page(block));
        // The receptacle is listed before the wire, yet the wire is returned as the first source,
        // and both entries are kept.
        ErrorHolder noSource = new NoConnectionSourceMistake(Arrays.<JunctionContainer>asList(block.getInputReceptacles().get(0), wire), top);
        assertSame(wire, noSource.getFirstSource());
        assertEquals(2, noSource.getSources().size());
        // The message quotes the wire's first point, (8, 16), and needs no key in the bundle.
        assertEquals("Item not on the grid! (8, 16)", new LogicItemNotOnGridMistake(wire, top).getMessage(ENGLISH));

        // The more severe level wins in either position: FATAL over WARNING, and WARNING over
        // NONE.
        assertEquals(ErrorLevel.FATAL, ErrorLevel.getMostSevereErrorLevel(ErrorLevel.FATAL, ErrorLevel.WARNING));
        assertEquals(ErrorLevel.WARNING, ErrorLevel.getMostSevereErrorLevel(ErrorLevel.NONE, ErrorLevel.WARNING));
    }
}
