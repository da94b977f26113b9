/*
 * Declares one callback for each kind of logic-list item (microblock, wire, label, figure), so a
 * walker over a list can hand each item to the method for its kind.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

/**
 * Visits the items of a logic list.
 */
public interface LogicListVisitor {

    void visitingMicroblock(Microblock microblock);

    void visitingWire(Wire wire);

    void visitingLabel(Label label);

    void visitingFigure(Figure figure);
}
