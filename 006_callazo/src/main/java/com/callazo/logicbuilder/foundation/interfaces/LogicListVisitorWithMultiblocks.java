package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

/**
 * Visits the items of a logic list and of the multiblocks in it, told which list each item is in.
 */
public interface LogicListVisitorWithMultiblocks {

    void visitingMicroblock(LogicListInstance logicList, Microblock microblock);

    void visitingWire(LogicListInstance logicList, Wire wire);

    void visitingLabel(LogicListInstance logicList, Label label);

    void visitingFigure(LogicListInstance logicList, Figure figure);
}
