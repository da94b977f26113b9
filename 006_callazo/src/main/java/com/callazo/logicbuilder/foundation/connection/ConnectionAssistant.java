package com.callazo.logicbuilder.foundation.connection;

import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Makes and removes the connections of logic items. Items are connected where they meet: a
 * receptacle at its location, a label at its junction point, a wire at its two ends (an end may
 * also meet another wire at any of its joints). Items that meet are joined at one junction there.
 */
public class ConnectionAssistant {

    private ConnectionAssistant() {
    }

    /**
     * Connects each item of the source to every item of the target (the source's items among them
     * when they are in the target) that it meets.
     */
    public static void makeConnections(LogicList sourceLogicList, LogicList targetLogicList) {
        List<JunctionContainer> targets = getJunctionContainers(targetLogicList);
        for (JunctionContainer source : getJunctionContainers(sourceLogicList)) {
            for (JunctionContainer target : targets) {
                if (source == target || sameMicroblock(source, target))
                    continue;
                Point meeting = getMeetingPoint(source, target);
                if (meeting != null)
                    join(source, target, meeting);
            }
        }
    }

    /**
     * Parts every item of the list from every junction it is joined at, so nothing stays
     * connected to it (nor its items to each other).
     */
    public static void removeConnections(LogicList logicList) {
        for (JunctionContainer container : getJunctionContainers(logicList)) {
            for (Junction junction : new ArrayList<Junction>(container.getJunctions())) {
                junction.disconnect(container);
            }
        }
    }

    /**
     * Parts the source's items from everything and connects them again where they meet the
     * target's items (after wires were reshaped, say).
     * @return true when the source's items are joined to other items than before
     */
    public static boolean breakAndRemakeConnections(LogicList sourceLogicList, LogicList targetLogicList) {
        Map<JunctionContainer, Set<JunctionContainer>> before = getConnectedContainers(sourceLogicList);
        removeConnections(sourceLogicList);
        makeConnections(sourceLogicList, targetLogicList);
        return !before.equals(getConnectedContainers(sourceLogicList));
    }

    /** Each item of the list with the items it is joined to. */
    private static Map<JunctionContainer, Set<JunctionContainer>> getConnectedContainers(LogicList logicList) {
        Map<JunctionContainer, Set<JunctionContainer>> connected = new HashMap<JunctionContainer, Set<JunctionContainer>>();
        for (JunctionContainer container : getJunctionContainers(logicList)) {
            Set<JunctionContainer> others = new HashSet<JunctionContainer>();
            for (Junction junction : container.getJunctions())
                others.addAll(junction.getJunctionContainers());
            others.remove(container);
            connected.put(container, others);
        }
        return connected;
    }

    private static List<JunctionContainer> getJunctionContainers(LogicList logicList) {
        List<JunctionContainer> containers = new ArrayList<JunctionContainer>();
        for (Microblock microblock : logicList.getMicroblocks()) {
            containers.addAll(microblock.getInputReceptacles());
            containers.addAll(microblock.getOutputReceptacles());
        }
        containers.addAll(logicList.getWires());
        containers.addAll(logicList.getLabels());
        return containers;
    }

    private static boolean sameMicroblock(JunctionContainer first, JunctionContainer second) {
        return first instanceof Receptacle && second instanceof Receptacle
                && ((Receptacle) first).getMicroblock() == ((Receptacle) second).getMicroblock();
    }

    /** The points where a container can be met by another's end (for a wire, each joint). */
    private static List<Point> getPoints(JunctionContainer container) {
        if (container instanceof Wire)
            return new ArrayList<Point>(((Wire) container).getJoints());
        return getEnds(container);
    }

    /** The points where a container meets others: a wire's two ends, any other's one point. */
    private static List<Point> getEnds(JunctionContainer container) {
        List<Point> ends = new ArrayList<Point>();
        if (container instanceof Wire) {
            List<Point> joints = ((Wire) container).getJoints();
            if (!joints.isEmpty()) {
                ends.add(joints.get(0));
                ends.add(joints.get(joints.size() - 1));
            }
        } else if (container instanceof Receptacle) {
            ends.add(((Receptacle) container).getLocation());
        } else if (container instanceof Label) {
            Label label = (Label) container;
            ends.add(new Point(label.getLocation().x + label.getJunctionOffset().x, label.getLocation().y + label.getJunctionOffset().y));
        }
        return ends;
    }

    private static Point getMeetingPoint(JunctionContainer first, JunctionContainer second) {
        for (Point end : getEnds(first)) {
            if (getPoints(second).contains(end))
                return end;
        }
        for (Point end : getEnds(second)) {
            if (getPoints(first).contains(end))
                return end;
        }
        return null;
    }

    /** Joins both at the junction either has at the point, or at a new one there. */
    private static void join(JunctionContainer first, JunctionContainer second, Point point) {
        Junction junction = getJunctionAt(first, point);
        if (junction == null)
            junction = getJunctionAt(second, point);
        if (junction == null)
            junction = new Junction(point);
        junction.connect(first);
        junction.connect(second);
    }

    private static Junction getJunctionAt(JunctionContainer container, Point point) {
        for (Junction junction : container.getJunctions()) {
            if (junction.getLocation().equals(point))
                return junction;
        }
        return null;
    }
}
