/*
 * Drags one horizontal segment of a wire up or down on a working copy of its joints and writes the
 * result back on save. The two segment ends are taken from that copy, so moving them changes the
 * list's entries directly. On the first move, a fixed joint is inserted wherever a neighbouring
 * segment is also horizontal, so the rest of the wire stays put and a vertical piece links it to
 * the moved segment. save drops any joint left coinciding with its neighbour before handing the
 * list to the wire.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.shape.skins.WireSkin;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/**
 * Enables the editing of a selected segment of a Wire.  The segment must be horizontal.
 */
public class HorizontalSegmentWireShapeEditor implements WireShapeEditor, Paintable {
    private int startingIndex;
    private Wire wire;
    private List<Point> joints;

    private int originalY;

    private Point pointA;
    private Point pointB;

    private boolean isFirstPass = true;
    private boolean keepEndsAtSameLocation = false;
    private Type wireType;
    private WireSkin wireSkin;

    public HorizontalSegmentWireShapeEditor(int startingIndex, Wire wire) {
        this.startingIndex = startingIndex;
        this.wire = wire;
        joints = wire.getCopyOfJoints();

        pointA = joints.get(startingIndex);
        pointB = joints.get(startingIndex + 1);
        originalY = pointA.y;
        wireType = wire.getType();
        wireSkin = ((WireDefinition)wire.getDefinition()).getWireSkin();
    }

    public void move(Point offset) {
        if (isFirstPass) {
            isFirstPass = false;
            addAdditionalJointsAsNecessary();
        }
        // Each call places the segment at originalY plus offset.y, so offset is the total drag
        // since the start, not a step; the y is snapped to the grid and x never changes.
        pointA.setLocation(pointA.x, Utility.snapToGrid(originalY + offset.y));
        pointB.setLocation(pointB.x, Utility.snapToGrid(originalY + offset.y));
    }

    private void addAdditionalJointsAsNecessary() {
        if (startingIndex > 0) {
            Point beforeA = joints.get(startingIndex - 1);
            // Example: joints (0,10) (20,10) (40,10) with startingIndex 1; the joint before shares
            // y 10, so a copy of (20,10) goes in at index 1 and startingIndex becomes 2, still
            // pointing at pointA, and a drag to y 30 gives (0,10) (20,10) (20,30) (40,30).
            if (beforeA.y == pointA.y) {
                joints.add(startingIndex, new Point(pointA));
                startingIndex++;
            }
        } else if (startingIndex == 0 && keepEndsAtSameLocation) {
            joints.add(startingIndex, new Point(pointA));
            startingIndex++;
        }
        // Two past the start is the joint after pointB, using the index already shifted by any
        // insert above.
        int afterBIndex = startingIndex + 2;
        if (afterBIndex < joints.size()) {
            Point afterB = joints.get(afterBIndex);
            if (afterB.y == pointB.y) {
                joints.add(afterBIndex, new Point(pointB));
            }
        } else if (afterBIndex == joints.size() && keepEndsAtSameLocation) {
            joints.add(afterBIndex, new Point(pointB));
        }
    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        wireSkin.paint(graphics, joints, wireType, valueSetIdentifier.getLanguageInfo());
        // The moved segment is drawn in white over the skin's painting to mark it.
        graphics.setColor(Color.white);
        graphics.drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
    }

    public void save() {
        removePointIfUnnecessary(joints, pointA);
        removePointIfUnnecessary(joints, pointB);
        if (joints.size() < 2)
            throw new RuntimeException("Wires must have at least 2 points! Otherwise, it's a dot or nothing.");
        wire.setJoints(joints);
    }

    public Rectangle getBounds() {
        return getBounds(joints, pointA, pointB);
    }

    static void removePointIfUnnecessary(List joints, Point point) {
        // indexOf matches by coordinates, so when a segment ends where it began it may find the
        // inserted copy first; either way one of the coincident pair is removed, and the first and
        // last joints are never removed.
        int indexOfPoint = joints.indexOf(point);
        int beforeIndex = indexOfPoint - 1;
        int afterIndex = indexOfPoint + 1;
        if (indexOfPoint == -1 || afterIndex == joints.size() || beforeIndex < 0)
            return;
        Point beforePoint = (Point)joints.get(beforeIndex);
        Point nextPoint = (Point)joints.get(afterIndex);
        if (beforePoint.equals(point))
            joints.remove(indexOfPoint);
        else if (nextPoint.equals(point))
            joints.remove(indexOfPoint);
    }

    static Rectangle getBounds(List<Point> joints, Point pointA, Point pointB) {
        SmallestRectangle smallestRecangle = new SmallestRectangle();
        smallestRecangle.sizeToAccomodate(joints);
        smallestRecangle.sizeToAccomodate(pointA);
        smallestRecangle.sizeToAccomodate(pointB);
        return smallestRecangle.getRectangle();
    }
}
