package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.links.Label;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Keeps a label joined to a wire being rerouted: the label's junction follows its connection
 * point along the rerouted part of the wire.
 */
public class LabelTagAlongRerouter {
    private final ReroutingWire reroutingWire;
    private final Label label;
    private final Point connectionPoint;
    private final Label.LabelToken originalPlace;
    /** The sum of the offsets of the reroute so far (taken away from the moved joints). */
    private final Point totalOffset = new Point();

    public LabelTagAlongRerouter(ReroutingWire reroutingWire, Label label, Point connectionPoint) {
        this.reroutingWire = reroutingWire;
        this.label = label;
        this.connectionPoint = new Point(connectionPoint);
        this.originalPlace = label.getLabelToken();
    }

    public Label getLabel() {
        return label;
    }

    /** Moves the label to where its connection point lies on the wire rerouted by the offset. */
    public void reroute(Point offset, Rectangle affectedBounds) {
        totalOffset.translate(offset.x, offset.y);
        Point newConnectionPoint = reroutingWire.getNewTagAlongLocation(totalOffset, connectionPoint, connectionPoint);
        if (newConnectionPoint == null)
            return;
        affectedBounds.add(label.getBounds());
        label.setLocationViaJunction(newConnectionPoint);
        affectedBounds.add(label.getBounds());
    }

    /** @return the label's place before the reroute */
    public Label.LabelToken save() {
        return originalPlace;
    }

    /** Puts the label back where it was. */
    public void cancel() {
        originalPlace.restore();
    }
}
