package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import static com.callazo.logicbuilder.foundation.TestLogic.join;
import static com.callazo.logicbuilder.foundation.validation.rules.RuleLogic.block;
import static com.callazo.logicbuilder.foundation.validation.rules.RuleLogic.input;
import static com.callazo.logicbuilder.foundation.validation.rules.RuleLogic.output;

/**
 * Plays the logic builder host for the controller rules: a small library, one UNI program whose
 * heating PID is wired to the cooling output, and one ZN program with 701 counted blocks and an
 * OCL block; each is validated by its rule and the mistakes are printed (as resource keys, since
 * the tree has no language bundle for them).
 */
public final class LogicBuilderExample {

    private LogicBuilderExample() {
    }

    public static void main(String[] args) {
        RuleLogic library = new RuleLogic();
        library.define("m$bclockx1");
        library.define("m$setpt", MicroblockCategory.Setpoint, null);
        library.define("m$rs");
        library.define("m$pid2ra");
        library.define("m$pid2da");
        library.define("m$add");
        library.define("m$ocl");
        Librarian librarian = library.librarian();

        Microblock setpoint = block("sp1", librarian.getDefinition("m$setpt"), Arrays.asList("zone"), Arrays.asList("HT", "CL"), null);
        Microblock sensor = block("rs1", librarian.getDefinition("m$rs"), Collections.emptyList(), Arrays.asList("zone"), null);
        Microblock heating = block("pid1", librarian.getDefinition("m$pid2ra"), Arrays.asList("sp"), Collections.emptyList(), null);
        join(output(sensor, "zone"), input(setpoint, "zone"));
        join(output(setpoint, "CL"), input(heating, "sp"));
        LogicListInstance uni = new LogicListInstance();
        uni.addMicroblocks(Arrays.asList(block("clock1", librarian.getDefinition("m$bclockx1")), setpoint, sensor, heating));
        run("UNI", new UNIValidator(librarian), new ControlProgram(new LogicBlock(uni), EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNI));

        LogicListInstance zn = new LogicListInstance();
        for (int i = 0; i < 700; i++) {
            zn.addMicroblock(block("add" + i, librarian.getDefinition("m$add")));
        }
        zn.addMicroblock(new RuleLogic.OclBlock((com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition) librarian.getDefinition("m$ocl"), "-- text"));
        run("ZN", new ZNValidator(librarian), new ControlProgram(new LogicBlock(zn), EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN));
    }

    private static void run(String name, ValidationRule rule, ControlProgram program) {
        ErrorList mistakes = new ErrorList();
        rule.validate(() -> false, program, program.getEquipmentClassification(), mistakes);
        System.out.println(name + " program: " + mistakes.size() + " mistake(s)");
        LanguageInfo english = new LanguageInfo(Locale.ENGLISH);
        for (int i = 0; i < mistakes.size(); i++) {
            ErrorHolder mistake = mistakes.get(i);
            System.out.println("  " + mistake.getErrorLevel() + " " + mistake.getClass().getSimpleName() + ": " + mistake.getMessage(english)
                    + (mistake.getFirstSource() != null ? " (" + mistake.getFirstSource() + ")" : ""));
        }
    }
}
