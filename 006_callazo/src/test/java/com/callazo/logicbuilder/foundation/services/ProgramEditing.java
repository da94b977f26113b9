package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

/**
 * Plays the microblock add editor (not in the tree) for example hosts outside this package: it
 * hands microblocks to the add service's package-private add.
 */
public final class ProgramEditing {
    private final ControlProgram program;
    private final AddService addService;

    public ProgramEditing(ControlProgram program, AddService addService) {
        this.program = program;
        this.addService = addService;
    }

    /** Adds the microblocks to the program's top page, each as one undoable change. */
    public void add(Microblock... microblocks) {
        for (Microblock microblock : microblocks) {
            addService.addMicroblock(program.getUndoLord(), program.getLogicBlock().getLogicList(), microblock, program,
                    program.getLogicBlock(), program, program.getResourceDirector(), program.getGraphicInfo(), program);
        }
    }
}
