package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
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
 * This wire shape editor is for editing a wire segment that is vertical.
 */
public class VerticalSegmentWireShapeEditor implements WireShapeEditor {

    /**
     * The starting index of the vertical wire segment being moved.
     * Note: Not final because we might add another point.
     */
    private int startingIndex;
    /**
     * The wire in which the vertical segment exists.
     */
    private Wire wire;

    private List<Point> joints;

    private int originalX;

    private Point pointA;
    private Point pointB;
    private boolean isFirstPass = true;

    /**
     * If this is true, it means that if we need to move the
     * wire segment that is touching the starting or the ending port,
     * then we keep it at the port.
     */
    private boolean keepEndsAtSameLocation = false;

    private WireSkin wireSkin;

    /**
     * pointA and pointB are entries of the copied list, so moving them edits joints directly. The
     * wire itself changes only in save.
     */
    public VerticalSegmentWireShapeEditor(int startingIndex, Wire wire) {
        this.startingIndex = startingIndex;
        this.wire = wire;

        this.joints = wire.getCopyOfJoints();
        pointA = joints.get(startingIndex);
        pointB = joints.get(startingIndex + 1);

        originalX = pointA.x;

        wireSkin = ((WireDefinition) wire.getDefinition()).getWireSkin();
    }

    /* (non-Javadoc)
     * @see com.callazo.logicbuilder.foundation.links.editor.WireShapeEditor#move(java.awt.Point)
     */
    public void move(Point offset) {
        // Extra joints are added only once, before anything moves, because the neighbour test
        // compares against the unmoved x.
        if (isFirstPass) {
            isFirstPass = false;
            addAdditionalJointsAsNecessary();
        }
        // The offset is cumulative from originalX, not incremental. Both ends snap to the same
        // grid x, so the segment stays vertical.
        pointA.setLocation(Utility.snapToGrid(originalX + offset.x), pointA.y);
        pointB.setLocation(Utility.snapToGrid(originalX + offset.x), pointB.y);
    }

    /**
     * Adds extra joints next to the moved segment where a neighbouring point
     * lies on the same vertical line, so that moving the segment inserts jogs
     * instead of dragging the neighbouring points along.  The ends of the wire
     * only get extra joints when {@link #keepEndsAtSameLocation} is set.
     */
    private void addAdditionalJointsAsNecessary() {

        if (startingIndex > 0) {
            Point beforeA = joints.get(startingIndex - 1);
            if (beforeA.x == pointA.x) {
                // then we had better create an extra point so we
                // don't mess up the first point.
                joints.add(startingIndex, new Point(pointA));
                startingIndex = startingIndex + 1;
            }
        } else if (startingIndex == 0 && keepEndsAtSameLocation) {
            joints.add(startingIndex, new Point(pointA));
            startingIndex = startingIndex + 1;
        }

        // pointB is now at startingIndex + 1, so this is the point right after it.
        int afterBIndex = startingIndex + 2;

        if (afterBIndex < joints.size()) {
            Point afterB = joints.get(afterBIndex);
            if (afterB.x == pointB.x) {
                // then we had better create an extra point so we
                // don't mess up the last point.
                joints.add(afterBIndex, new Point(pointB));
            }
        } else if (afterBIndex == joints.size() && keepEndsAtSameLocation) {
            joints.add(afterBIndex, new Point(pointB));
        }

    }

    /* (non-Javadoc)
     * @see com.callazo.logicbuilder.foundation.links.editor.WireShapeEditor#paint(java.awt.Graphics2D, float, com.callazo.logicbuilder.foundation.interfaces.DirtyRegion, com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier)
     */
    public void paint(Graphics2D g, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier language) {
        wireSkin.paint(g, joints, wire.getType(), language.getLanguageInfo());
        // A white line is drawn over the segment being moved.
        g.setColor(Color.white);
        g.drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
    }

    /* (non-Javadoc)
     * @see com.callazo.logicbuilder.foundation.links.editor.WireShapeEditor#save()
     */
    public void save() {
        HorizontalSegmentWireShapeEditor.removePointIfUnnecessary(joints, pointA);
        HorizontalSegmentWireShapeEditor.removePointIfUnnecessary(joints, pointB);
        // If fewer than two points remain, it throws before setJoints, leaving the wire unchanged.
        if (joints.size() < 2){
            throw new RuntimeException( "Wires must have at least 2 points! Otherwise, it's a dot or nothing.");
        }
        wire.setJoints(joints);
    }

    /* (non-Javadoc)
     * @see com.callazo.logicbuilder.foundation.links.editor.WireShapeEditor#getBounds()
     */
    public Rectangle getBounds() {        
        return HorizontalSegmentWireShapeEditor.getBounds(joints, pointA, pointB);
    }

}
