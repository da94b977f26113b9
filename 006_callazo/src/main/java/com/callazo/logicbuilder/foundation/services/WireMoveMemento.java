package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.links.Wire;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * The shape a wire had before a move: its joints, so an undo puts the wire back as it was.
 */
public class WireMoveMemento {
    private final Wire wire;
    private final List<Point> joints = new ArrayList<Point>();

    public WireMoveMemento(Wire wire, List wayPoints) {
        this.wire = wire;
        for (Object point : wayPoints)
            joints.add(new Point((Point) point));
    }

    public Wire getWire() {
        return wire;
    }

    /** Gives the wire the joints it had when the memento was made. */
    void restore() {
        List<Point> wireJoints = wire.getJoints();
        if (wireJoints.size() == joints.size()) {
            for (int i = 0; i < joints.size(); i++)
                wireJoints.set(i, new Point(joints.get(i)));
        } else {
            wireJoints.clear();
            for (Point joint : joints)
                wireJoints.add(new Point(joint));
        }
    }
}
