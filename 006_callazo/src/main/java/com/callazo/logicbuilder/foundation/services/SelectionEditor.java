package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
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
import java.util.ArrayList;
import java.util.List;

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

    /** How far (in pixels of the page) from a wire a click still selects it. */
    private static final double CLICK_REACH = 4;
    /** Where the press of the selection being made was, or null between selections. */
    private Point selectionStart;
    private boolean selectionAdds;

    /**
     * A press that starts a selection: released where it was, it selects the item under it (see
     * selectAt); dragged, it selects what the rectangle dragged out holds.
     * @param addToSelection true to add to the selection (never with the right button)
     */
    public void startSelection(Point point, boolean addToSelection, boolean isRightButton) {
        selectionStart = new Point(point);
        selectionAdds = addToSelection && !isRightButton;
    }

    public void drag(Point point, boolean addToSelection) {
        if (selectionStart != null)
            interaction.needsRepainting(null);
    }

    /**
     * Ends the selection at the point: the item under a press released where it was, else every
     * microblock, label and figure whose box and every wire whose joints lie wholly in the
     * rectangle (which replaces the selection unless the press added to it).
     */
    public void endSelection(Point point, boolean addToSelection) {
        if (selectionStart == null)
            return;
        Point start = selectionStart;
        selectionStart = null;
        if (start.equals(point)) {
            selectAt(point, CLICK_REACH, selectionAdds);
            return;
        }
        Rectangle area = new Rectangle(start);
        area.add(point);
        if (!selectionAdds)
            selectionLord.clear();
        List<Object> items = new ArrayList<Object>();
        items.addAll(logicList.getMicroblocks());
        items.addAll(logicList.getLabels());
        items.addAll(logicList.getFigures());
        for (Object item : items) {
            if (area.contains(((Boundable) item).getBounds()) && !isSelected(item))
                add(item);
        }
        for (Wire wire : logicList.getWires()) {
            boolean inside = true;
            for (Point joint : wire.getCopyOfJoints())
                inside &= area.contains(joint);
            if (inside && !isSelected(wire))
                add(wire);
        }
        interaction.needsRepainting(null);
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
