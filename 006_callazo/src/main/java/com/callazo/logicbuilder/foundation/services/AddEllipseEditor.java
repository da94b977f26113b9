package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.figures.EllipseFigure;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;

import java.awt.Point;

/**
 * The editor that adds an ellipse figure to a logic block, in the box between two corners; made
 * by the ellipse definition.
 */
public interface AddEllipseEditor extends DefinitionableEditor {

    /** Sets the first corner of the box; with snap, it is moved onto the page's grid. */
    void setLocation(Point location, boolean snap);

    /**
     * @param isCircle true to make the ellipse a circle
     * @return the figure, added to the block; null when its box is empty
     */
    EllipseFigure createEllipse(Point lowerRight, boolean isCircle, boolean snap);
}
