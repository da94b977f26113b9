/*
 * Tests the ZN validator's microblock limit and its check on OCL text. page() fills a logic list
 * with counted m$add blocks, m$text blocks and any extra microblocks. multiblock() wraps a page in
 * a Multiblock proxy whose flag says whether its ZN rules are overridden. validate() runs the
 * validator with the fixture's librarian and the classification given. The tests show which blocks
 * count toward the limit and which overrides switch the check off, and that OCL text is reported
 * unsigned even when it contains a line resembling a signature.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorClassification;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.OclMicroblockInstance;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZNValidatorTest {
    private static final EquipmentClassification ZN = EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN;
    private static final ValidationCancellation NEVER = () -> false;

    private final RuleLogic logic = new RuleLogic();
    private final MicroblockDefinition add = logic.define("m$add");
    private final MicroblockDefinition text = logic.define("m$text");

    private LogicBlock page(int counted, int uncounted, Microblock... more) {
        LogicListInstance list = new LogicListInstance();
        // Reference names run add0, add1 and so on. They repeat across pages, which does not
        // matter here because this validator is the only one run.
        for (int i = 0; i < counted; i++) list.addMicroblock(RuleLogic.block("add" + i, add));
        for (int i = 0; i < uncounted; i++) list.addMicroblock(RuleLogic.block("text" + i, text));
        for (Microblock microblock : more) list.addMicroblock(microblock);
        return new LogicBlock(list);
    }

    private Multiblock multiblock(LogicBlock inside, boolean znRulesOverridden) {
        // Every call defines "multiblock" again, replacing the earlier entry in the librarian's
        // map.
        MicroblockDefinition custom = logic.define("multiblock");
        return (Multiblock) Proxy.newProxyInstance(ZNValidatorTest.class.getClassLoader(), new Class<?>[]{Multiblock.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLogicBlock": return inside;
                        // This flag lets one multiblock opt out of the ZN count while the rest of
                        // the program is still checked.
                        case "znRulesAreOverridden": return znRulesOverridden;
                        case "isMultiblock": return true;
                        case "getDefinition": return custom;
                        case "getBounds": return new Rectangle(0, 0, 30, 20);
                        case "getReferenceName": return "mb";
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private ErrorList validate(ControlProgram program, EquipmentClassification classification) {
        ErrorList mistakes = new ErrorList();
        new ZNValidator(logic.librarian()).validate(NEVER, program, classification, mistakes);
        return mistakes;
    }

    @Test
    void aZNProgramOverTheLimitIsRefusedAndStatusBlocksAreNotCounted() {
        // If the 50 m$text blocks were counted, the total would be 740; no error means only the
        // 690 m$add blocks count.
        ControlProgram atLimit = new ControlProgram(page(690, 50), ZN);
        assertEquals(0, validate(atLimit, ZN).size());

        // 690 at the top, the multiblock itself and 10 inside it make 701: one over
        LogicBlock inner = page(10, 0);
        LogicBlock outer = page(690, 5);
        outer.getLogicList().addMicroblock(multiblock(inner, false));
        ControlProgram over = new ControlProgram(outer, ZN);
        ErrorList mistakes = validate(over, ZN);
        assertEquals(1, mistakes.size());
        assertInstanceOf(ZNValidator.TooManyMicroblocksForZN.class, mistakes.get(0));
        // The classification marks the error as one an override can lift, which is what
        // setZNRulesOverriden does below.
        assertEquals(ErrorClassification.SpecialOverridableCompile, mistakes.get(0).getClassification());
        // gatherStatistics exposes the same total the limit is checked against, so the 701 can be
        // asserted directly.
        assertEquals(701, new ZNValidator(logic.librarian()).gatherStatistics(over).totalMicroblockCount);

        // the rule is for ZN only, and an overridden program or multiblock is not checked
        assertEquals(0, validate(over, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL).size());
        // The top level has 691 plus the multiblock, 692 in all; without the flag, the 10 blocks
        // inside would raise the total to 702.
        LogicBlock overriddenOuter = page(691, 0);
        overriddenOuter.getLogicList().addMicroblock(multiblock(page(10, 0), true));
        assertEquals(0, validate(new ControlProgram(overriddenOuter, ZN), ZN).size());
        // Overriding the whole program silences the error that `over` produced above.
        over.setZNRulesOverriden(true, "signature");
        assertEquals(0, validate(over, ZN).size());
    }

    @Test
    void oclTextIsNeverTakenAsSigned() {
        // The text has a line resembling a signature comment, but it is still not treated as
        // signed.
        Microblock oclBlock = RuleLogic.oclBlock("-- signed: anything");
        // This first confirms that the text was stored unchanged, so the error below cannot come
        // from a missing text.
        assertEquals("-- signed: anything", oclBlock.getPropertyValue(OclMicroblockInstance.OCL_TEXT_PATH,
                ((OclMicroblockInstance) oclBlock).getDefaultValueSetIdentifier()));
        // One m$add keeps the program well under the limit, so the unsigned OCL block is the only
        // thing reported.
        ErrorList mistakes = validate(new ControlProgram(page(1, 0, oclBlock), ZN), ZN);
        assertEquals(1, mistakes.size());
        assertInstanceOf(ZNValidator.UnsignedOCL.class, mistakes.get(0));
        assertSame(oclBlock, mistakes.get(0).getFirstSource());
        assertTrue(mistakes.hasFatalErrors());
    }
}
