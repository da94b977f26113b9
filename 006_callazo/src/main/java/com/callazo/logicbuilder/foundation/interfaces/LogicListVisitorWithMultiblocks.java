package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

/**
 * Visits the items of a logic list and of the multiblocks in it, told which list each item is in.
 */
public interface LogicListVisitorWithMultiblocks {

    void visitingMicroblock(LogicList logicList, Microblock microblock);

    void visitingWire(LogicList logicList, Wire wire);

    void visitingLabel(LogicList logicList, Label label);

    void visitingFigure(LogicList logicList, Figure figure);
}
