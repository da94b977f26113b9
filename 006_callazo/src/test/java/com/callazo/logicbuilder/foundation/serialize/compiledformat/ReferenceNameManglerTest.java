/*
 * Checks how microblock reference names are made unique: a mangler filled from a page's logic list
 * hands out lower-cased names and numbers later clashes, and a static pass renumbers pasted blocks
 * against blocks already in use.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static com.callazo.logicbuilder.foundation.TestLogic.microblock;
import static com.callazo.logicbuilder.foundation.TestLogic.multiblock;
import static com.callazo.logicbuilder.foundation.TestLogic.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReferenceNameManglerTest {

    @Test
    void namesInsideMultiblocksGiveWayToOuterNames() {
        // Outer and inner differ only in case, so they clash; the top-level block is expected to
        // keep pid while the one inside the multiblock takes pid_2, and the multiblock itself,
        // looked up by its name string, is expected as custom_3.
        Microblock outer = microblock("PID", "m$pid", 0, 0);
        Microblock inner = microblock("pid", "m$pid", 0, 0);
        Microblock other = microblock("Fan", "m$bo", 0, 0);
        Multiblock custom = multiblock("custom", page(inner, other));
        LogicBlock top = page(outer, custom);

        ReferenceNameMangler mangler = new ReferenceNameMangler();
        // The lookups below read from the map this call fills, so it has to run first.
        mangler.buildReferenceNamesMap(top.getLogicList());
        assertEquals("pid", mangler.getReferenceNameForMicroblock(outer));
        assertEquals("pid_2", mangler.getReferenceNameForMicroblock(inner));
        assertEquals("fan", mangler.getReferenceNameForMicroblock(other));
        assertEquals("custom_3", mangler.getReferenceNameForMicroblock("custom"));
    }

    @Test
    void collidingAutomaticNamesAreRenumbered() {
        Microblock first = microblock("a001", "m$ai", 0, 0);
        Microblock pasted = microblock("a001", "m$ai", 0, 0);
        Microblock named = microblock("zone", "m$ai", 0, 0);
        Microblock namedCopy = microblock("zone", "m$ai", 0, 0);
        LogicBlock page = page(pasted, namedCopy);

        // The second list holds the names already taken: the pasted copy of a001 is expected to
        // become ai003, while the copy of the given name zone keeps it.
        ReferenceNameMangler.generateUniqueReferenceNames(page.getLogicList(), Arrays.asList(first, named), false);
        assertEquals("ai003", pasted.getReferenceName());
        assertEquals("zone", namedCopy.getReferenceName());
        assertTrue(ReferenceNameMangler.isAutoCorrectingReferenceName("x0001"));
        assertFalse(ReferenceNameMangler.isAutoCorrectingReferenceName("av12"));
    }
}
