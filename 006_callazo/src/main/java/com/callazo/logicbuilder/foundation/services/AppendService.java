package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends the items of another page (a symbol's) to a program's top page for hosts that build
 * programs without the editor: the blocks get unique reference names and new ids, and the change
 * is not undoable.
 */
public class AppendService {
    private final AddService addService;

    public AppendService(AddService addService) {
        this.addService = addService;
    }

    public void append(ControlProgram controlProgram, LogicList items) {
        List<Microblock> names = new ArrayList<Microblock>(controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList());
        for (Microblock microblock : items.getMicroblocks()) {
            AddService.generateUniqueReferenceName(microblock, names);
            names.add(microblock);
        }
        addService.add(null, controlProgram.getLogicBlock().getLogicList(), items, controlProgram, true, controlProgram.getLogicBlock(), controlProgram, true,
                controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), null);
    }
}
