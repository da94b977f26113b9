package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/**
 * Reroutes one wire while the items at one of its ends move, together with the labels and wires
 * joined to the part of it that is rerouted (which tag along). The wire keeps its shape until
 * save; the items that tag along change as they go and go back on cancel.
 */
public class WireRerouteEditor {
    private final WireRerouter wireRerouter;
    private final List<LabelTagAlongRerouter> labelTagAlongRerouters;
    private final List<WireTagAlongRerouter> wireTagAlongRerouters;

    public WireRerouteEditor(WireRerouter wireRerouter, List<LabelTagAlongRerouter> labelTagAlongRerouters,
                             List<WireTagAlongRerouter> wireTagAlongRerouters) {
        this.wireRerouter = wireRerouter;
        this.labelTagAlongRerouters = labelTagAlongRerouters;
        this.wireTagAlongRerouters = wireTagAlongRerouters;
    }

    /** Adds the labels and wires that tag along to the items the move affects. */
    public void buildAffectedItems(LogicList affectedItems) {
        for (LabelTagAlongRerouter labelTagAlongRerouter : labelTagAlongRerouters) {
            if (!affectedItems.contains(labelTagAlongRerouter.getLabel()))
                affectedItems.addLabel(labelTagAlongRerouter.getLabel());
        }
        for (WireTagAlongRerouter wireTagAlongRerouter : wireTagAlongRerouters) {
            if (!affectedItems.contains(wireTagAlongRerouter.getWire()))
                affectedItems.addWire(wireTagAlongRerouter.getWire());
        }
    }

    /**
     * Reroutes the wire as if it had moved to the location (from where it lies), and the items
     * tagging along with it; the area they now cover is added to the bounds.
     */
    public void move(Wire wire, Point newLocation, Rectangle totalDirtyBounds) {
        Point location = wire.getLocation();
        // the rerouter takes the offset away from the moved joints
        Point offset = new Point(location.x - newLocation.x, location.y - newLocation.y);
        wireRerouter.reroute(offset, totalDirtyBounds);
        for (LabelTagAlongRerouter labelTagAlongRerouter : labelTagAlongRerouters)
            labelTagAlongRerouter.reroute(offset, totalDirtyBounds);
        for (WireTagAlongRerouter wireTagAlongRerouter : wireTagAlongRerouters)
            wireTagAlongRerouter.reroute(offset, totalDirtyBounds);
    }

    /**
     * Gives the wire its rerouted shape; the shapes and places the wire and the items tagging
     * along had before are added to the lists.
     */
    public void save(List<Wire.WireJointsToken> previousWireJoints, List<Label.LabelToken> previousLabels) {
        previousWireJoints.add(wireRerouter.save());
        for (LabelTagAlongRerouter labelTagAlongRerouter : labelTagAlongRerouters)
            previousLabels.add(labelTagAlongRerouter.save());
        for (WireTagAlongRerouter wireTagAlongRerouter : wireTagAlongRerouters)
            previousWireJoints.add(wireTagAlongRerouter.save());
    }

    /** Puts the items that tagged along back; the wire itself never changed. */
    public void cancel() {
        for (LabelTagAlongRerouter labelTagAlongRerouter : labelTagAlongRerouters)
            labelTagAlongRerouter.cancel();
        for (WireTagAlongRerouter wireTagAlongRerouter : wireTagAlongRerouters)
            wireTagAlongRerouter.cancel();
    }

    /** Paints the wire in its rerouted shape. */
    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        wireRerouter.getEditableWire().paint(graphics, valueSetIdentifier.getLanguageInfo());
    }

    /**
     * @return null when the rerouted wire runs through the points (in the wire's order), else
     *         what differs
     */
    public String compare(Point[] points) {
        return wireRerouter.getEditableWire().compare(points);
    }
}
