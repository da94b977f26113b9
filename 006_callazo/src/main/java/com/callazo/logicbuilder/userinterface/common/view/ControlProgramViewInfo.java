package com.callazo.logicbuilder.userinterface.common.view;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * An open control program as the window shows it: the program, and where in it the window is (its
 * own page, or the page of a multiblock stepped into).
 */
public class ControlProgramViewInfo {
    private final ControlProgram controlProgram;
    private final MultiblockHeritageStack multiblockHeritageStack;

    public ControlProgramViewInfo(ControlProgram controlProgram) {
        this.controlProgram = controlProgram;
        this.multiblockHeritageStack = new MultiblockHeritageStack(controlProgram.getLogicBlock());
    }

    public ControlProgram getControlProgram() {
        return controlProgram;
    }

    /** The logic block shown. */
    public LogicBlock getCurrentLogicBlock() {
        return multiblockHeritageStack.getCurrentLogicBlock();
    }

    /** The value set the program is edited in: its default one. */
    public ValueSetIdentifier getValueSetIdentifier() {
        return controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
    }

    /** The multiblock whose page is shown, or null for the program's own page. */
    public Multiblock getCurrentMultiblock() {
        List<Multiblock> multiblocks = multiblockHeritageStack.getMultiblocks();
        return multiblocks.isEmpty() ? null : multiblocks.get(multiblocks.size() - 1);
    }

    /** True when the window shows the page of a multiblock, out of which it can step. */
    public boolean canStepOut() {
        return !multiblockHeritageStack.getMultiblocks().isEmpty();
    }
}
