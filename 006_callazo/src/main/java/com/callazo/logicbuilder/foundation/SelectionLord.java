package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

/**
 * The items selected on a logic block, and the one of them that has the focus: the one selected
 * last.
 */
public class SelectionLord extends LogicListInstance {
    private Selectable focusedObject;

    public void addMicroblock(Microblock microblock) {
        super.addMicroblock(microblock);
        focusedObject = microblock;
    }

    public void addWire(Wire wire) {
        super.addWire(wire);
        focusedObject = wire;
    }

    public void addLabel(Label label) {
        super.addLabel(label);
        focusedObject = label;
    }

    public void addFigure(Figure figure) {
        super.addFigure(figure);
        focusedObject = figure;
    }

    /**
     * @return the item selected last while it stays selected; else the first selected microblock,
     *         wire, label or figure, in that order; null when nothing is selected
     */
    public Selectable getFocusedObject() {
        if (focusedObject != null && (getMicroblocks().contains(focusedObject) || getWires().contains(focusedObject)
                || getLabels().contains(focusedObject) || getFigures().contains(focusedObject)))
            return focusedObject;
        if (!getMicroblocks().isEmpty())
            return (Selectable) getMicroblocks().get(0);
        if (!getWires().isEmpty())
            return (Selectable) getWires().get(0);
        if (!getLabels().isEmpty())
            return (Selectable) getLabels().get(0);
        if (!getFigures().isEmpty())
            return (Selectable) getFigures().get(0);
        return null;
    }
}
