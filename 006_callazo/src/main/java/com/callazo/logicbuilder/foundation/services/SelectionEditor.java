package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Selects the items of a logic list the user points at, and paints the list with the selection's
 * handles.
 */
public class SelectionEditor implements Paintable {
    private final EditorInteraction interaction;
    private final LogicList logicList;
    private final SelectionLord selectionLord;

    public SelectionEditor(EditorInteraction interaction, LogicList logicList, SelectionLord selectionLord) {
        this.interaction = interaction;
        this.logicList = logicList;
        this.selectionLord = selectionLord;
    }

    /**
     * Selects the item under the point: alone, unless it is selected already; with addToSelection,
     * it is added to the selection. A point on no item clears the selection (unless adding).
     * @return true when an item under the point is selected now
     */
    public boolean selectAt(Point point, double marginOfError, boolean addToSelection) {
        Object item = getItemAt(point, marginOfError);
        boolean selected = item != null && isSelected(item);
        if (addToSelection) {
            if (item != null && !selected)
                add(item);
            selected = item != null;
        } else if (!selected) {
            selectionLord.clear();
            if (item != null)
                add(item);
            selected = item != null;
        }
        interaction.needsRepainting(null);
        return selected;
    }

    /** True when a selected item lies under the point. */
    public boolean isOnSelectedItem(Point point, double marginOfError) {
        Object item = getItemAt(point, marginOfError);
        return item != null && isSelected(item);
    }

    /** The topmost item under the point: a microblock, label, wire or figure, in that order; or null. */
    private Object getItemAt(Point point, double marginOfError) {
        Object found = null;
        for (Microblock microblock : logicList.getMicroblocks()) {
            if (microblock.getBounds().contains(point))
                found = microblock;
        }
        if (found != null)
            return found;
        for (Label label : logicList.getLabels()) {
            if (label.getBounds().contains(point))
                return label;
        }
        for (Wire wire : logicList.getWires()) {
            if (wire.isOnWire(point, marginOfError))
                return wire;
        }
        for (Figure figure : logicList.getFigures()) {
            if (figure.getBounds().contains(point))
                found = figure;
        }
        return found;
    }

    private boolean isSelected(Object item) {
        return selectionLord.getMicroblocks().contains(item) || selectionLord.getLabels().contains(item) || selectionLord.getWires().contains(item)
                || selectionLord.getFigures().contains(item);
    }

    private void add(Object item) {
        if (item instanceof Microblock)
            selectionLord.addMicroblock((Microblock) item);
        else if (item instanceof Label)
            selectionLord.addLabel((Label) item);
        else if (item instanceof Wire)
            selectionLord.addWire((Wire) item);
        else
            selectionLord.addFigure((Figure) item);
    }

    /** Paints the list, and a handle at each corner of the selected items and each joint of the selected wires. */
    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        logicList.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
        graphics.setColor(Color.BLUE);
        for (Wire wire : selectionLord.getWires()) {
            for (Point joint : wire.getJoints())
                Utility.paintHandle(graphics, joint.x, joint.y);
        }
        for (Microblock microblock : selectionLord.getMicroblocks())
            paintCorners(graphics, microblock.getBounds());
        for (Label label : selectionLord.getLabels())
            paintCorners(graphics, label.getBounds());
        for (Figure figure : selectionLord.getFigures())
            paintCorners(graphics, figure.getBounds());
    }

    private static void paintCorners(Graphics2D graphics, Rectangle bounds) {
        Utility.paintHandle(graphics, bounds.x, bounds.y);
        Utility.paintHandle(graphics, bounds.x + bounds.width, bounds.y);
        Utility.paintHandle(graphics, bounds.x, bounds.y + bounds.height);
        Utility.paintHandle(graphics, bounds.x + bounds.width, bounds.y + bounds.height);
    }
}
