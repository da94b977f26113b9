/*
 * Tests the UNI validator on a small program made of a clock, a setpoint, a room sensor and two
 * PID microblocks. Each call to program() rebuilds and rejoins all the blocks. Its arguments
 * choose whether the clock is present, which sensor output feeds the setpoint's zone input, and
 * which setpoint output feeds the heating PID. validate() runs the validator with the fixture's
 * librarian under the UNI classification. The first test starts from a correct program and breaks
 * one thing at a time; the second shows that any other classification passed to validate yields no
 * errors, even for a broken program.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.callazo.logicbuilder.foundation.TestLogic.join;
import static com.callazo.logicbuilder.foundation.validation.rules.RuleLogic.block;
import static com.callazo.logicbuilder.foundation.validation.rules.RuleLogic.input;
import static com.callazo.logicbuilder.foundation.validation.rules.RuleLogic.output;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

class UNIValidatorTest {
    private static final EquipmentClassification UNI = EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNI;
    private static final ValidationCancellation NEVER = () -> false;
    private static final List<String> NONE = Collections.emptyList();

    /**
     * The definitions are registered in `logic`, so its librarian can resolve them by name during
     * validation. Only the setpoint is given a category.
     */
    private final RuleLogic logic = new RuleLogic();
    private final MicroblockDefinition clock = logic.define("m$bclockx1");
    private final MicroblockDefinition setpoint = logic.define("m$setpt", MicroblockCategory.Setpoint, null);
    private final MicroblockDefinition roomSensor = logic.define("m$rs");
    private final MicroblockDefinition reverseActing = logic.define("m$pid2ra");
    private final MicroblockDefinition directActing = logic.define("m$pid2da");
    private final MicroblockDefinition optimalStart = logic.define("m$opt");

    /**
     * These fields are reassigned on every program() call, so they always hold the blocks of the
     * most recently built program.
     */
    private Microblock sp;
    private Microblock rs;
    private Microblock heating;
    private Microblock cooling;

    /** A UNI program: clock, setpoint fed by the room sensor's zone output, PIDs fed by HT and CL. */
    private LogicBlock program(boolean withClock, String sensorOutput, String heatingSource) {
        // The setpoint has one input, "zone", and two outputs, "HT" and "CL". The room sensor has
        // two outputs, "sat" and "zone".
        sp = block("sp1", setpoint, Arrays.asList("zone"), Arrays.asList("HT", "CL"), null);
        rs = block("rs1", roomSensor, NONE, Arrays.asList("sat", "zone"), null);
        heating = block("pid1", reverseActing, Arrays.asList("sp"), NONE, null);
        cooling = block("pid2", directActing, Arrays.asList("sp"), NONE, null);
        // Receptacles are found by name, so a misspelled argument throws IllegalArgumentException
        // instead of leaving a join out.
        join(output(rs, sensorOutput), input(sp, "zone"));
        join(output(sp, heatingSource), input(heating, "sp"));
        // Cooling is always fed from CL, so only the heating join varies between cases.
        join(output(sp, "CL"), input(cooling, "sp"));
        LogicListInstance list = new LogicListInstance();
        // The clock, when present, is added first, ahead of the four joined blocks.
        if (withClock) list.addMicroblock(block("clock1", clock));
        list.addMicroblocks(Arrays.asList(sp, rs, heating, cooling));
        return new LogicBlock(list);
    }

    private ErrorList validate(LogicBlock logicBlock) {
        ErrorList mistakes = new ErrorList();
        new UNIValidator(logic.librarian()).validate(NEVER, new ControlProgram(logicBlock, UNI), UNI, mistakes);
        return mistakes;
    }

    @Test
    void aWellJoinedUNIProgramPassesAndEachFaultIsReported() {
        // The correct wiring: clock present, sensor zone to setpoint zone, HT to heating and CL to
        // cooling.
        assertEquals(0, validate(program(true, "zone", "HT")).size());

        // Feeding the reverse-acting PID from CL breaks the loop rule.
        ErrorList wrongLoop = validate(program(true, "zone", "CL"));
        assertEquals(1, wrongLoop.size());
        assertInstanceOf(UNIValidator.MissingPIDLoopConnectionsForUNI.class, wrongLoop.get(0));
        // The message shows "m$pid2ra-name", the display-name key produced by RuleLogic.define for
        // the reverse-acting definition.
        assertEquals("Every m$pid2ra-name microblock must be connected to the HT output of the setpoint",
                wrongLoop.get(0).getMessage(new LanguageInfo(Locale.ENGLISH)));

        // Feeding the setpoint's zone input from the sensor's "sat" output is reported as a
        // missing required input.
        ErrorList wrongZone = validate(program(true, "sat", "HT"));
        assertEquals(1, wrongZone.size());
        assertInstanceOf(UNIValidator.MissingRequiredInput.class, wrongZone.get(0));

        // Leaving out the clock gives a single missing-microblocks error.
        ErrorList noClock = validate(program(false, "zone", "HT"));
        assertEquals(1, noClock.size());
        assertInstanceOf(UNIValidator.MissingRequiredMicroblocksForUNI.class, noClock.get(0));

        // This program also feeds heating from CL, yet the expected list holds only the
        // unsupported-microblock entry.
        LogicBlock withUnsupported = program(true, "zone", "CL");
        Microblock opt = block("opt1", optimalStart);
        withUnsupported.getLogicList().addMicroblock(opt);
        ErrorList unsupported = validate(withUnsupported);
        assertEquals(1, unsupported.size());
        assertInstanceOf(UNIValidator.NotAValidMicroblockForUNI.class, unsupported.get(0));
        // The error points at the unsupported m$opt block itself.
        assertSame(opt, unsupported.get(0).getFirstSource());
    }

    @Test
    void otherClassificationsAreNotChecked() {
        ErrorList mistakes = new ErrorList();
        // The program is built for UNI, but the classification argument is ZN, and that argument
        // is what decides whether the UNI rules run.
        new UNIValidator(logic.librarian()).validate(NEVER, new ControlProgram(program(false, "sat", "CL"), UNI),
                EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN, mistakes);
        assertEquals(0, mistakes.size());
    }
}
