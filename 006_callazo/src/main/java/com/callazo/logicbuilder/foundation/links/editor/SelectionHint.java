package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.junction.Junction;

import java.awt.Point;
import java.util.LinkedList;
import java.util.List;

/**
 * Carries the clicked point, which end of the wire stays first, and the junctions searched when a
 * junction joins the rerouted wire.
 */
public class SelectionHint {

    private boolean isFirstJointSelected;
    private Point selectedPoint;
    private List junctions = new LinkedList();

    public SelectionHint(boolean wireTouchingJoint, Point pointClickedOn) {
        // True keeps the wire's own order. False makes ReroutingWire work on it reversed.
        isFirstJointSelected = wireTouchingJoint;
        selectedPoint = pointClickedOn;
    }

    /**
     * @return true if the wire we're going to edit should start at its first
     *         point and false if we want the reversed version.
     */
    public boolean isFirstJointSelected() {
        return isFirstJointSelected;
    }

    public String toString() {
        return "SelectionHint (" + selectedPoint.x + ", " + selectedPoint.y + ") " + (isFirstJointSelected ? "non-reversed " : "reversed ");
    }

    public void addJunction(Junction junction) {
        junctions.add(junction);
    }

    public List getJunctions() {
        return junctions;
    }

    public Point getSelectedPoint() {
        return selectedPoint;
    }
}
