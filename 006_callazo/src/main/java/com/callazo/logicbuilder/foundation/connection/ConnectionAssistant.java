package com.callazo.logicbuilder.foundation.connection;

import com.callazo.logicbuilder.foundation.Type;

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

    /**
     * Where an end of a wire put at a point would connect: the item, the point on it and the type
     * of value it carries (null when it has none).
     */
    public static class Information {
        public final JunctionContainer junctionContainer;
        public final Point junctionPoint;
        public final Type junctionType;

        Information(JunctionContainer junctionContainer, Point junctionPoint, Type junctionType) {
            this.junctionContainer = junctionContainer;
            this.junctionPoint = junctionPoint;
            this.junctionType = junctionType;
        }
    }

    /**
     * Finds the item of the list nearest to the point, within the tolerance, that a wire's end put
     * there would connect to.
     * @param anyType true to take an item of any type; false to take only one carrying the type
     *                (or one of no type)
     * @param receptacles true to take the microblocks' receptacles (at their locations)
     * @param labels true to take labels (at their junction points)
     * @param ignoredJunctionContainers items not taken
     * @param wires true to take wires too, at the point of theirs nearest to the point
     * @return the connection, or null when nothing is within reach
     */
    public static Information getInformationForConnection(Point point, LogicList logicList, boolean anyType, Type type, boolean receptacles,
                                                          boolean labels, double tolerance, List ignoredJunctionContainers, boolean wires) {
        Information nearest = null;
        double nearestDistance = tolerance;
        List<JunctionContainer> candidates = new ArrayList<JunctionContainer>();
        if (receptacles) {
            for (Microblock microblock : logicList.getMicroblocks()) {
                candidates.addAll(microblock.getInputReceptacles());
                candidates.addAll(microblock.getOutputReceptacles());
            }
        }
        if (labels)
            candidates.addAll(logicList.getLabels());
        if (wires)
            candidates.addAll(logicList.getWires());
        for (JunctionContainer candidate : candidates) {
            if (ignoredJunctionContainers.contains(candidate))
                continue;
            Type candidateType = getType(candidate);
            if (!anyType && type != null && candidateType != null && !type.toString().equals(candidateType.toString()))
                continue;
            Point candidatePoint = candidate instanceof Wire ? getNearestPointOnWire((Wire) candidate, point) : getEnds(candidate).get(0);
            double distance = candidatePoint.distance(point);
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = new Information(candidate, new Point(candidatePoint), candidateType);
            }
        }
        return nearest;
    }

    private static Type getType(JunctionContainer container) {
        if (container instanceof Receptacle)
            return ((Receptacle) container).getDefinition().getType();
        if (container instanceof Label)
            return ((Label) container).getType();
        return ((Wire) container).getType();
    }

    /** The point of the wire's segments nearest to the point. */
    private static Point getNearestPointOnWire(Wire wire, Point point) {
        List<Point> joints = wire.getJoints();
        Point nearest = joints.get(0);
        for (int i = 1; i < joints.size(); i++) {
            Point from = joints.get(i - 1);
            Point to = joints.get(i);
            double dx = to.x - from.x;
            double dy = to.y - from.y;
            double lengthSquared = dx * dx + dy * dy;
            double t = lengthSquared == 0 ? 0 : ((point.x - from.x) * dx + (point.y - from.y) * dy) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
            Point onSegment = new Point((int) Math.round(from.x + t * dx), (int) Math.round(from.y + t * dy));
            if (onSegment.distance(point) < nearest.distance(point))
                nearest = onSegment;
        }
        return nearest;
    }

    /**
     * Links the label with the labels of the list that have its name: from now on each of them
     * has the same list of equivalent labels, all of them in it.
     */
    public static void connectLabel(LogicList logicList, Label label) {
        List<Label> equivalentLabels = label.getEquivalentLabels();
        if (!equivalentLabels.contains(label))
            equivalentLabels.add(label);
        for (Label other : getLabelsWithMatchingNames(label.getDisplayName(), logicList)) {
            if (other == label || equivalentLabels.contains(other))
                continue;
            for (Label linked : other.getEquivalentLabels()) {
                if (!equivalentLabels.contains(linked))
                    equivalentLabels.add(linked);
            }
            if (!equivalentLabels.contains(other))
                equivalentLabels.add(other);
        }
        for (Label linked : equivalentLabels)
            linked.setEquivalentLabels(equivalentLabels);
    }

    /** Unlinks the label from the labels it was linked with by name; it is alone from now on. */
    public static void removeLabelConnection(Label label) {
        label.getEquivalentLabels().remove(label);
        List<Label> alone = new ArrayList<Label>();
        alone.add(label);
        label.setEquivalentLabels(alone);
    }

    /** @return the labels of the list (this level) that have the name */
    public static List<Label> getLabelsWithMatchingNames(String name, LogicList logicList) {
        List<Label> matching = new ArrayList<Label>();
        for (Label label : logicList.getLabels()) {
            if (label.getDisplayName().equals(name))
                matching.add(label);
        }
        return matching;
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

    /** Where an end of one meets the other: only a wire's end may meet another wire between its ends. */
    private static Point getMeetingPoint(JunctionContainer first, JunctionContainer second) {
        for (Point end : getEnds(first)) {
            if ((first instanceof Wire ? getPoints(second) : getEnds(second)).contains(end))
                return end;
        }
        for (Point end : getEnds(second)) {
            if ((second instanceof Wire ? getPoints(first) : getEnds(first)).contains(end))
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
