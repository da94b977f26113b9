/*
 * Holds an editable copy of a wire's joints while part of it is dragged onto a new route. The
 * constructor copies the joints, reversing them when the hint does not select the first joint, so
 * that the joints to be moved run from index 0 up to the reroute point at startingIndex, and
 * records the segment from there to the next joint. A rerouter calls insert once and then
 * moveJointsBeforeTheReroute on each drag. paint, isOnWire and the closest-point helpers use only
 * visible joints. save writes the visible joints back to the original wire in its original order.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.WireDefinition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This wire is intended to reroute a wire.  
 */
public class ReroutingWire {

    /**
     * Working copy of the wire's joints, kept back-to-front when isReversed is set; save reverses
     * them back.
     */
    private List<EditableJoint> wireJoints;

    /**
     * When rerouting the wire (i.e., when the start point is moved), this value represents
     * the index of the wire point after which new joints are inserted.
     */
    private int startingIndex = 0;

    /**
     * True when the hint does not select the first joint; the joints are then stored reversed so
     * the moved part always starts at index 0.
     */
    private boolean isReversed = false;

    private Wire originalWire;
    /**
     * The two joints bounding the rerouted segment, captured once at construction; later inserts
     * shift list positions, but these references still point at the same joints.
     */
    private EditableJoint jointBeforeReroute;
    private EditableJoint jointAfterReroute;

    /**
     * Whether the rerouted segment had equal y values at construction; decides where the corner
     * joint and tag-along points are placed.
     */
    private boolean wasOriginallyHorizontalAtRerouteSegment = false;

    public ReroutingWire(Wire originalWire, SelectionHint hint, boolean addSelectedJunction) {
        // Must be set before copyWire, which reads it to decide whether to reverse the points.
        isReversed = !hint.isFirstJointSelected();
        copyWire(originalWire, hint, addSelectedJunction);
    }

    private void copyWire(Wire originalWire, SelectionHint hint, boolean addSelectedJunction) {
        this.originalWire = originalWire;
        this.wireJoints = new ArrayList<EditableJoint>();
        List<Point> points = originalWire.getCopyOfJoints();
        if (isReversed) {
            Collections.reverse(points); // Needs to be reversed
        }
        Point lastSelectedPoint = hint.getSelectedPoint();
        if (addSelectedJunction) {
            // If a junction begins a new wire segment while we're rerouting,
            // We need to make sure we keep that wire segment
            Junction addedJunction = getSelectedJunctionToAdd(points, hint);
            // The junction's location becomes the reroute point instead of the clicked point, so
            // the rebuilt list must contain that location for the index lookup below to find it.
            if (addedJunction != null) {
                lastSelectedPoint = addedJunction.getJunctionLocation();// retain the reroute point
                points = WireOptimizer.buildOrderedListOfAllPoints(points, addedJunction);
            }
        }
        addPointsToWireJoints(points);
        // The reroute point must match a joint exactly and must not be the last joint; otherwise
        // indexOf gives -1, or startingIndex + 1 runs past the list, and the gets below throw.
        this.startingIndex = this.indexOf(lastSelectedPoint);
        this.jointBeforeReroute = wireJoints.get(startingIndex);
        this.jointAfterReroute = wireJoints.get(startingIndex + 1);
        // For example, joints (10,20) and (50,20) give true, while (10,20) and (10,60) give false.
        this.wasOriginallyHorizontalAtRerouteSegment = jointBeforeReroute.getY() == jointAfterReroute.getY();
    }

    private void addPointsToWireJoints(List<Point> points) {
        for (Point point : points) {
            EditableJoint joint = new EditableJoint(point);
            this.wireJoints.add(joint);
        }
    }

    public void paint(Graphics2D g, LanguageInfo languageInfo) {

        // Hidden joints, such as an unneeded corner joint, are left out, so the skin draws only
        // the current route and puts the red handles on the same points.
        List<Point> joints = new ArrayList<Point>();
        for (EditableJoint editableJoint : wireJoints) {
            if (editableJoint.isVisible()) {
                joints.add(editableJoint.getPoint());
            }
        }
        ((WireDefinition) originalWire.getDefinition()).getWireSkin().paint(g, joints, originalWire.getType(), languageInfo);
        ((WireDefinition) originalWire.getDefinition()).getWireSkin().paintHandles(g, joints, originalWire.getType(), Color.red);
    }

    public EditableJoint insert() {
        // Inserts a copy of the joint after the reroute point directly after the reroute point and
        // advances startingIndex onto it, so the new joint becomes the last one moved. For
        // example, P0,P1,P2 with startingIndex 1 becomes P0,P1,P2',P2 with startingIndex 2.
        EditableJoint joint = wireJoints.get(startingIndex + 1);
        Point temp = new Point(joint.getPoint());
        joint = new EditableJoint(temp, false, true);
        wireJoints.add(startingIndex + 1, joint);
        startingIndex = startingIndex + 1;
        return joint;
    }

    public boolean wasOriginallyHorizontalAtReroutedSegment() {
        return wasOriginallyHorizontalAtRerouteSegment;
    }

    public Wire getOriginalWire() {
        return originalWire;
    }

    public EditableJoint getJointAfterReroute() {
        return jointAfterReroute;
    }

    public EditableJoint getJointBeforeReroute() {
        return jointBeforeReroute;
    }

    public void moveJointsBeforeTheReroute(Point offset, Rectangle affectedBounds) {
        // Subtracts the offset from every joint from index 0 through startingIndex and grows
        // affectedBounds around each new position; for example, offset (5,-3) moves (10,20) to
        // (5,23).
        for (int i = 0; i <= startingIndex; i++) {
            EditableJoint joint = wireJoints.get(i);
            joint.setLocation(joint.getX() - offset.x, joint.getY() - offset.y);
            affectedBounds.add(joint.getX(), joint.getY());
        }
        // Includes both ends of the reroute segment so the repainted area also covers the segment
        // whose shape changes.
        affectedBounds.add(jointBeforeReroute.getX(), jointBeforeReroute.getY());
        affectedBounds.add(jointAfterReroute.getX(), jointAfterReroute.getY());
    }

    public Wire.WireJointsToken save() {
        List<Point> pointsToSet = new ArrayList<Point>();
        // Only visible joints are saved, each as a fresh Point, so the wire holds no Point objects
        // shared with this editor.
        for (EditableJoint editableJoint : wireJoints) {
            if (editableJoint.isVisible()) {
                pointsToSet.add(new Point(editableJoint.getPoint()));
            }
        }
        if (isReversed) {
            Collections.reverse(pointsToSet); // Reverse back
        }
        // The token is fetched before setJoints replaces the joints; a route with fewer than two
        // visible joints is rejected before the wire is changed.
        Wire.WireJointsToken wireJointsToken = originalWire.getWireJointsToken();
        if (pointsToSet.size() < 2) {
            throw new RuntimeException("Wires must have at least 2 joints! Otherwise, it's a dot or nothing.");
        }
        originalWire.setJoints(pointsToSet);

        return wireJointsToken;
    }

    public boolean isOnWire(Point point, double marginOfError) {
        Iterator<EditableJoint> pointIt = wireJoints.iterator();

        boolean isOnWire = false;
        // Skips leading hidden joints to find the first visible one; at least one joint must be
        // visible, or the iterator runs out and throws.
        EditableJoint previous = pointIt.next();
        while (!previous.isVisible()) {
            previous = pointIt.next();
        }

        // Treats consecutive visible joints as segments and stops at the first one within
        // marginOfError of the point; a margin of 0 requires the point to lie exactly on a
        // segment.
        while (pointIt.hasNext() && !isOnWire) {
            EditableJoint current = pointIt.next();
            if (current.isVisible()) {
                Line2D segment = new Line2D.Float(previous.getPoint(), current.getPoint());
                double distance = segment.ptSegDist(point.x, point.y);
                if (distance <= marginOfError) {
                    isOnWire = true;
                }
                previous = current;
            }
        }
        return isOnWire;
    }

    public Point getNewTagAlongLocation(Point offset, Point originalConnectionPoint, Point desiredLocation) {
        Point possibleNewJunctionPoint;
        // On an originally horizontal segment, the original connection point is tried as is.
        // Otherwise its x follows the desired location minus the offset: desired (40,10) with
        // offset (5,0) and original (20,30) gives (35,30).
        if (this.wasOriginallyHorizontalAtReroutedSegment()) {
            possibleNewJunctionPoint = new Point(originalConnectionPoint.x, originalConnectionPoint.y);
        } else {
            possibleNewJunctionPoint = new Point(desiredLocation.x - offset.x, originalConnectionPoint.y);
        }

        // If the candidate is not exactly on the current route, falls back to the nearest point on
        // the segments between the two reroute joints.
        if (this.isOnWire(possibleNewJunctionPoint, 0)) {
            return possibleNewJunctionPoint;
        } else {
            return this.getClosestPointBetweenJoints(desiredLocation, jointBeforeReroute, jointAfterReroute);
        }
    }

    public Point getClosestPointBetweenJoints(Point desiredPoint, EditableJoint startingJoint, EditableJoint endingJoint) {
        // Returns null unless both joints are found in the list with the starting joint before the
        // ending joint.
        int startingIndex = wireJoints.indexOf(startingJoint);
        int endingIndex = wireJoints.indexOf(endingJoint);
        if (startingIndex < 0 || startingIndex >= endingIndex || endingIndex >= wireJoints.size()) {
            return null;
        }

        Line2D closestSegment = getClosestSegmentBetweenJoints(desiredPoint, startingIndex, endingIndex);

        // Any segment without equal y values is handled as vertical. The coordinate along the
        // segment is clamped to its ends, so segment (10,5)-(30,5) with desired (40,8) gives
        // (30,5).
        if (closestSegment.getY1() == closestSegment.getY2()) { // Horizontal
            int closestX = getClosestPosition(closestSegment.getX1(), closestSegment.getX2(), desiredPoint.x);
            return new Point(closestX, (int) closestSegment.getY1());
        } else { // Vertical
            int closestY = getClosestPosition(closestSegment.getY1(), closestSegment.getY2(), desiredPoint.y);
            return new Point((int) closestSegment.getX1(), closestY);
        }
    }

    public Line2D getClosestSegmentBetweenJoints(Point desiredPoint, int startingIndex, int endingIndex) {
        Line2D closestSegment = null;
        double closestDistance = Double.MAX_VALUE;

        // Advances past hidden joints at the start so each measured segment joins two visible
        // joints; only a strictly smaller distance replaces the best one, so on ties the earlier
        // segment wins.
        EditableJoint previous = wireJoints.get(startingIndex);
        while (!previous.isVisible()) {
            startingIndex++;
            previous = wireJoints.get(startingIndex);
        }

        for (int i = startingIndex + 1; i <= endingIndex; i++) {
            EditableJoint current = wireJoints.get(i);
            if (current.isVisible()) {
                Line2D segment = new Line2D.Float(previous.getPoint(), current.getPoint());
                double distance = segment.ptSegDist(desiredPoint.x, desiredPoint.y);
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closestSegment = segment;
                }
                previous = current;
            }
        }

        // Stays null when no visible joint follows the start within the range.
        return closestSegment;
    }

    private static int getClosestPosition(double locationStart, double locationEnd, int desiredLocation) {
        // Orders the two ends so the range check works for segments drawn in either direction;
        // with ends 30 and 10, desired 5 returns 10 and desired 15 returns 15.
        if (locationStart > locationEnd) {
            int temp = (int) locationStart;
            locationStart = locationEnd;
            locationEnd = temp;
        }

        if (locationStart <= desiredLocation && desiredLocation <= locationEnd) {
            return desiredLocation;
        } else if (locationStart > desiredLocation) {
            return (int) locationStart;
        } else {
            return (int) locationEnd;
        }
    }

    public String compare(Point[] expectedPoints) {
        // Returns null when every joint, hidden ones included, matches the expected points in
        // order; otherwise returns a message describing the first difference.
        String errorText = null;

        if (wireJoints.size() != expectedPoints.length) {
            errorText = "Expected " + expectedPoints.length + " but found " + wireJoints.size();
        } else {
            List expectedPointsAsList = Arrays.asList(expectedPoints);
            // Arrays.asList is backed by the array, so reversing the list here also reorders the
            // caller's array.
            if (isReversed) {
                Collections.reverse(expectedPointsAsList); // Needs to be reversed
            }
            for (int i = 0; i < expectedPointsAsList.size() && errorText == null; i++) {
                Point expectedPoint = (Point) expectedPointsAsList.get(i);
                EditableJoint foundPoint = wireJoints.get(i);
                if (!expectedPoint.equals(foundPoint.getPoint())) {
                    errorText = "Expected (" + expectedPoint.x + ", " + expectedPoint.y + ") at index " + i + " but found (" + foundPoint.getX() + ", " + foundPoint.getY() + ")";
                }
            }
        }

        return errorText;
    }

    /**
     * Uses Point.equals, so only an exact coordinate match counts; returns -1 when no joint
     * matches.
     */
    private int indexOf(Point point) {
        for (int i = 0; i < wireJoints.size(); i++) {
            EditableJoint editableJoint = wireJoints.get(i);
            if (editableJoint.getPoint().equals(point)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Find and return a selected junction that we want to turn into a joint
     * on the wire being edited.
     * 
     * @param wirePoints All the wire points of the wire being edited.
     * @param selectionHint
     * @return a junction that should be included in the wire being edited, or <code>null</code>
     * if no junctions should be included.
     */
    private Junction getSelectedJunctionToAdd(List wirePoints, SelectionHint selectionHint) {
        // The selected point must be in the list and must not be its last entry, since the point
        // after it is read directly.
        int index = wirePoints.indexOf(selectionHint.getSelectedPoint());
        Point pointAfter = (Point) wirePoints.get(index + 1);
        List junctions = WireOptimizer.getJunctionsBetweenPoints(selectionHint.getSelectedPoint(), pointAfter, selectionHint
                .getJunctions());
        if (junctions.isEmpty()) {
            return null;
        } else if (junctions.size() == 1) {
            return (Junction) junctions.get(0);
        }
        // With several junctions on the segment, picks the one nearest the following point.
        return getClosestJunctionToPointButNotEqualToPoint(junctions, pointAfter);
    }

    /**
     * Find a junction to add to the wire.  If there is more than one junction
     * in the same location, we add only one.
     * 
     * @param junctions a List of Junction objects
     * @param closestToPoint
     * @return the Junction closest to the point Point clicked on, 
     * but cannot be at the same position.
     */
    private Junction getClosestJunctionToPointButNotEqualToPoint(List<Junction> junctions, Point closestToPoint) {
        Junction closestJunction = null;
        double closestDist = Double.MAX_VALUE;

        for (Junction junction : junctions) {
            Point location = junction.getJunctionLocation();
            // Junctions lying exactly on the following point are skipped, so null is returned if
            // all of them sit there; at equal distances the first in list order wins.
            if (!location.equals(closestToPoint)) {
                double distance = location.distance(closestToPoint);
                if (distance < closestDist) {
                    closestDist = distance;
                    closestJunction = junction;
                }
            }
        }
        return closestJunction;
    }

    public void highlight(Graphics2D graphics, Color color, LanguageInfo languageInfo) {
        graphics.setColor(color);
        // Marks each joint from the start through startingIndex, the part that moves, with an 8x8
        // square starting 3 pixels up and left of it; hidden joints are marked too.
        for (int i = 0; i <= startingIndex; i++) {
            EditableJoint joint = wireJoints.get(i);
            Rectangle bounds = new Rectangle(joint.getX() - 3, joint.getY() - 3, 8,8);
            graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }
}
