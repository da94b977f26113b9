/*
 * Edits a wire around one selected joint: the wire's joints are split into those before it, its
 * neighbour on each side, and those after it, and getCurrentJoints puts them back together in that
 * order for painting, bounds and save. A neighbour is included only while its EditableJoint is
 * visible. save runs the rebuilt list through WireOptimizer with the wire's junctions and then
 * replaces the wire's joints.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.Type;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JointWireShapeEditor implements WireShapeEditor, Paintable {
    private Point originalJoint = new Point();
    private Wire wire;
    private WireSkin wireSkin;
    private Type wireType;
    private Point selectedJoint;
    private EditableJoint jointBeforeSelectedJoint;
    private EditableJoint jointAfterSelectedJoint;

    private List<Point> jointsBeforeSelection = new ArrayList<Point>();
    private List<Point> jointsAfterSelection = new ArrayList<Point>();
    private boolean isSelectedJointOnSameYAsTheJointBeforeIt;
    private boolean isSelectedJointOnSameYAsTheJointAfterIt;

    public JointWireShapeEditor(Point selectedJoint, Wire wire) {
        this.selectedJoint = selectedJoint;
        this.wire = wire;
        originalJoint.setLocation(selectedJoint);
        wireType = wire.getType();
        wireSkin = ((WireDefinition)wire.getDefinition()).getWireSkin();
        initialize();
    }

    private void initialize() {
        List<Point> joints = wire.getCopyOfJoints();
        // indexOf compares by Point.equals, so the selected point need only match a joint's
        // coordinates. Example: joints p0 p1 p2 p3 with p2 selected give before [p0, p1] and after
        // [p3]; below, p1 and p3 move into the neighbour slots, leaving before [p0] and after
        // empty.
        int indexOfSelection = joints.indexOf(selectedJoint);
        if (indexOfSelection == -1)
            return;
        for (int index = 0; index < indexOfSelection; index++) {
            Point point = joints.get(index);
            jointsBeforeSelection.add(point);
        }
        for (int index = indexOfSelection + 1; index < joints.size(); index++) {
            Point point = joints.get(index);
            jointsAfterSelection.add(point);
        }
        if (!jointsBeforeSelection.isEmpty()) {
            // The before list holds exactly indexOfSelection points, so this removes its last one,
            // the joint right before the selection.
            Point point = jointsBeforeSelection.remove(indexOfSelection - 1);
            jointBeforeSelectedJoint = new EditableJoint(point, true, false);
        } else
            jointBeforeSelectedJoint = new EditableJoint(selectedJoint, false, false);

        if (!jointsAfterSelection.isEmpty()) {
            Point point = jointsAfterSelection.remove(0);
            jointAfterSelectedJoint = new EditableJoint(point, true, false);
        } else
            jointAfterSelectedJoint = new EditableJoint(selectedJoint, false, false);

        isSelectedJointOnSameYAsTheJointBeforeIt = jointBeforeSelectedJoint.getY() == selectedJoint.y;
        isSelectedJointOnSameYAsTheJointAfterIt = jointAfterSelectedJoint.getY() == selectedJoint.y;
    }

    public void move(Point offset) {
    }

    public void save() {
        List<Point> joints = getCurrentJoints();
        // The size check runs after optimizing, so it applies to the list the wire would actually
        // receive.
        WireOptimizer.optimizeJoints(joints, wire.getJunctions());
        if (joints.size() < 2)
            throw new RuntimeException("Wires must have at least 2 points! Otherwise, it's a dot or nothing.");
        wire.setJoints(joints);
    }

    public Rectangle getBounds() {
        SmallestRectangle smallestRecangle = new SmallestRectangle();
        smallestRecangle.sizeToAccomodate(jointsAfterSelection);
        smallestRecangle.sizeToAccomodate(jointsBeforeSelection);
        smallestRecangle.sizeToAccomodate(selectedJoint);
        // Hidden neighbours are left out, matching what getCurrentJoints builds.
        if (jointBeforeSelectedJoint.isVisible())
            smallestRecangle.sizeToAccomodate(jointBeforeSelectedJoint.getPoint());
        if (jointAfterSelectedJoint.isVisible())
            smallestRecangle.sizeToAccomodate(jointAfterSelectedJoint.getPoint());
        return smallestRecangle.getRectangle();
    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        List<Point> joints = getCurrentJoints();
        wireSkin.paint(graphics, joints, wireType, valueSetIdentifier.getLanguageInfo());
        // Handles are painted in red over the wire, then a white square outline with its top-left
        // corner at the selected joint marks the selection.
        wireSkin.paintHandles(graphics, joints, wireType, Color.red);
        graphics.setColor(Color.white);
        graphics.drawRect(selectedJoint.x, selectedJoint.y, 3, 3);
    }

    /**
     * Builds a new LinkedList on each call, while the Point objects in it are the same ones held
     * in this editor's lists and neighbour joints.
     */
    private List<Point> getCurrentJoints() {
        List<Point> joints = new LinkedList<Point>();
        for (Iterator<Point> iterator = jointsBeforeSelection.iterator(); iterator.hasNext();) {
            Point point = iterator.next();
            joints.add(point);
        }

        if (jointBeforeSelectedJoint.isVisible())
            joints.add(jointBeforeSelectedJoint.getPoint());

        joints.add(selectedJoint);

        if (jointAfterSelectedJoint.isVisible())
            joints.add(jointAfterSelectedJoint.getPoint());

        for (Iterator<Point> iterator = jointsAfterSelection.iterator(); iterator.hasNext();) {
            Point point = iterator.next();
            joints.add(point);
        }

        return joints;
    }
}
