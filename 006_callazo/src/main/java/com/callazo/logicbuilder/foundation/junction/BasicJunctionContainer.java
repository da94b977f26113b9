package com.callazo.logicbuilder.foundation.junction;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the junctions of one junction container; containers hand their junction work to it.
 */
public class BasicJunctionContainer {
    private final boolean isTerminator;
    private final List<Junction> junctions = new ArrayList<Junction>();

    /**
     * @param isTerminator true for the junctions of a receptacle, where connections end.
     */
    public BasicJunctionContainer(boolean isTerminator) {
        this.isTerminator = isTerminator;
    }

    public boolean isTerminator() {
        return isTerminator;
    }

    public void addJunction(Junction junction) {
        if (!junctions.contains(junction)) {
            junctions.add(junction);
        }
    }

    public void removeJunction(Junction junction) {
        junctions.remove(junction);
    }

    public List<Junction> getJunctions() {
        return junctions;
    }

    /**
     * @return the junction at exactly that point, or null.
     */
    public Junction getJunctionAt(Point point) {
        for (Junction junction : junctions) {
            if (junction.getLocation().equals(point)) {
                return junction;
            }
        }
        return null;
    }

    /**
     * @return true when one of the junctions also joins the other container.
     */
    public boolean isConnectedTo(JunctionContainer junctionContainer) {
        for (Junction junction : junctions) {
            if (junction.getJunctionContainers().contains(junctionContainer)) {
                return true;
            }
        }
        return false;
    }
}
