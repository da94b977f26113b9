package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.editor.SelectionHint;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The items selected on a logic block, and the one of them that has the focus: the one selected
 * last.
 */
public class SelectionLord extends LogicListInstance {
    private Selectable focusedObject;
    /** The selected wires that a move reroutes, with the end of each that moves. */
    private final Map<Wire, SelectionHint> wireHints = new HashMap<Wire, SelectionHint>();

    public void addMicroblock(Microblock microblock) {
        super.addMicroblock(microblock);
        focusedObject = microblock;
    }

    public void addWire(Wire wire) {
        super.addWire(wire);
        focusedObject = wire;
    }

    /**
     * Selects the wire (when it is not yet) with a hint: a move of the selection reroutes the
     * wire from the hinted end instead of moving it whole.
     */
    public void addWire(Wire wire, SelectionHint hint) {
        if (!contains(wire))
            addWire(wire);
        wireHints.put(wire, hint);
    }

    /** @return the hint of the selected wire, or null when a move moves it whole. */
    public SelectionHint getWireHint(Wire wire) {
        return contains(wire) ? wireHints.get(wire) : null;
    }

    public void clear() {
        super.clear();
        wireHints.clear();
    }

    /** A move of the selection moves the wire whole from now on. */
    public void removeWireHint(Wire wire) {
        wireHints.remove(wire);
    }

    /**
     * Drops the hints of wires no longer selected, and of wires whose hinted point is no longer
     * one of their joints (their joints were tidied, say).
     */
    public void validateHints() {
        for (Iterator<Map.Entry<Wire, SelectionHint>> it = wireHints.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Wire, SelectionHint> entry = it.next();
            if (!contains(entry.getKey()) || !entry.getKey().getJoints().contains(entry.getValue().getSelectedPoint()))
                it.remove();
        }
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
