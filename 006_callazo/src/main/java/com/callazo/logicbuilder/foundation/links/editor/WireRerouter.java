package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.links.Wire;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Reshapes a wire one of whose ends moves, so that it keeps joining the moved end to the fixed
 * one: the joints up to the reroute point follow the end, and the rerouter adds the elbows the
 * wire needs.
 */
public interface WireRerouter {
    /** The copy of the wire that is reshaped until save. */
    ReroutingWire getEditableWire();

    /**
     * Gives the wire the shape of its copy.
     * @return the wire's joints as they were, to restore them
     */
    Wire.WireJointsToken save();

    /**
     * Moves the moved end's joints by the offset (taken away from them) and reshapes the wire;
     * the area the wire now covers is added to the bounds.
     */
    void reroute(Point offset, Rectangle affectedBounds);
}
