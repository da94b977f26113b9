package com.callazo.logicbuilder.foundation.junction;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A point where junction containers (receptacles, wires, labels) are joined. Everything joined
 * at one junction carries the same value.
 */
public class Junction {
    private final Point location;
    private final List<JunctionContainer> junctionContainers = new ArrayList<JunctionContainer>();

    public Junction(Point location) {
        this.location = new Point(location);
    }

    /**
     * Joins a container at this junction; the container is given the junction too. Joining the
     * same container again does nothing.
     */
    public void connect(JunctionContainer junctionContainer) {
        if (!junctionContainers.contains(junctionContainer)) {
            junctionContainers.add(junctionContainer);
            junctionContainer.addJunction(this);
        }
    }

    /**
     * Parts a container from this junction; the container drops the junction too.
     */
    public void disconnect(JunctionContainer junctionContainer) {
        junctionContainers.remove(junctionContainer);
        junctionContainer.removeJunction(this);
    }

    /**
     * @return the containers joined here, in the order they were joined, as a read-only view.
     */
    public List<JunctionContainer> getJunctionContainers() {
        return Collections.unmodifiableList(junctionContainers);
    }

    public Point getLocation() {
        return location;
    }

    /** Where the junction lies (as getLocation). */
    public Point getJunctionLocation() {
        return location;
    }

    public String toString() {
        return "Junction (" + location.x + ", " + location.y + ") joining " + junctionContainers.size();
    }
}
