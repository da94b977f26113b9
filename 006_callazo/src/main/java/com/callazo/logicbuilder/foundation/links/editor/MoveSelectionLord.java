package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Widens a selection to be moved by what is physically connected to it: the labels joined to its
 * items move with them, and the wires joined to them follow, rerouted from the end joined to a
 * moved item (a wire with both ends on moved items moves whole).
 */
public class MoveSelectionLord {
    private MoveSelectionLord() {
    }

    /**
     * @return a new selection: the selection's items and wire hints, the labels joined to its
     *         items, and the wires joined to those (a wire hinted at its end that moves, unless
     *         both its ends move)
     */
    public static SelectionLord selectPhysicallyConnectedThings(SelectionLord selection) {
        SelectionLord connected = new SelectionLord();
        selection.copyTo(connected);
        for (Wire wire : selection.getWires()) {
            SelectionHint hint = selection.getWireHint(wire);
            if (hint != null)
                connected.addWire(wire, hint);
        }

        Set<JunctionContainer> moving = new HashSet<JunctionContainer>();
        for (Microblock microblock : selection.getMicroblocks()) {
            moving.addAll(microblock.getInputReceptacles());
            moving.addAll(microblock.getOutputReceptacles());
        }
        moving.addAll(selection.getLabels());
        for (JunctionContainer container : new ArrayList<JunctionContainer>(moving)) {
            for (JunctionContainer joined : getJoined(container)) {
                if (joined instanceof Label && !connected.contains((Label) joined)) {
                    connected.addLabel((Label) joined);
                    moving.add(joined);
                }
            }
        }

        for (JunctionContainer container : moving) {
            for (JunctionContainer joined : getJoined(container)) {
                if (!(joined instanceof Wire) || connected.contains((Wire) joined))
                    continue;
                Wire wire = (Wire) joined;
                Point first = wire.getFirstJoint();
                Point last = wire.getLastJoint();
                boolean firstMoves = isMovingAt(wire, first, moving);
                boolean lastMoves = isMovingAt(wire, last, moving);
                if (!firstMoves && !lastMoves)
                    continue; // joined at a joint between its ends: it stays
                if (firstMoves && lastMoves)
                    connected.addWire(wire);
                else
                    connected.addWire(wire, new SelectionHint(firstMoves, new Point(firstMoves ? first : last)));
            }
        }
        return connected;
    }

    private static List<JunctionContainer> getJoined(JunctionContainer container) {
        List<JunctionContainer> joined = new ArrayList<JunctionContainer>();
        for (Junction junction : container.getJunctions())
            joined.addAll(junction.getJunctionContainers());
        joined.remove(container);
        return joined;
    }

    /** True when the wire is joined at the point to an item that moves. */
    private static boolean isMovingAt(Wire wire, Point point, Set<JunctionContainer> moving) {
        Junction junction = wire.getJunctionAt(point);
        if (junction == null)
            return false;
        for (JunctionContainer container : junction.getJunctionContainers()) {
            if (moving.contains(container))
                return true;
        }
        return false;
    }
}
