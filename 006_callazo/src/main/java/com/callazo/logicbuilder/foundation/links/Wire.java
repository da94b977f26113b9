package com.callazo.logicbuilder.foundation.links;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.junction.BasicJunctionContainer;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * A wire on the logic page: a line through its joints that carries a value between the
 * receptacles and labels joined at its junctions.
 */
public class Wire implements JunctionContainer, ReferenceNameable, Paintable {
    private final List<Point> joints = new ArrayList<Point>();
    private final BasicJunctionContainer basicJunctionContainer = new BasicJunctionContainer(false);
    private String referenceName;
    private Color color = Color.BLACK;

    /**
     * @param joints the points the wire runs through, from one end to the other.
     */
    public Wire(List<Point> joints) {
        for (Point joint : joints) {
            this.joints.add(new Point(joint));
        }
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public List<Junction> getJunctions() {
        return basicJunctionContainer.getJunctions();
    }

    public void addJunction(Junction junction) {
        basicJunctionContainer.addJunction(junction);
    }

    public void removeJunction(Junction junction) {
        basicJunctionContainer.removeJunction(junction);
    }

    public boolean isInput() {
        return false;
    }

    public boolean isLabel() {
        return false;
    }

    public boolean isTerminator() {
        return false;
    }

    /**
     * @return the smallest rectangle holding every joint.
     */
    public Rectangle getBounds() {
        Rectangle bounds = null;
        for (Point joint : joints) {
            if (bounds == null) {
                bounds = new Rectangle(joint);
            } else {
                bounds.add(joint);
            }
        }
        return bounds == null ? new Rectangle() : bounds;
    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        if (dirtyRegion != null && !dirtyRegion.intersects(getBounds())) {
            return;
        }
        graphics.setColor(color);
        for (int i = 1; i < joints.size(); i++) {
            Point from = joints.get(i - 1);
            Point to = joints.get(i);
            graphics.drawLine(from.x, from.y, to.x, to.y);
        }
    }

    public String toString() {
        return "Wire '" + referenceName + "' " + joints.size() + " joints";
    }

    /** The number of points the wire runs through. */
    public int getJointCount() {
        return joints.size();
    }

    /** The points the wire runs through, from one end to the other; changes reach the wire. */
    public List<Point> getJoints() {
        return joints;
    }
}
