package com.callazo.logicbuilder.userinterface.common.view;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;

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

    /** True when the window shows the page of a multiblock, out of which it can step. */
    public boolean canStepOut() {
        return !multiblockHeritageStack.getMultiblocks().isEmpty();
    }
}
