package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.figures.LineFigure;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;

import java.awt.Point;

/**
 * The editor that adds a line (or a polygon) figure to a logic block, point by point; made by
 * the line and polygon definitions.
 */
public interface AddLineEditor extends DefinitionableEditor {

    /** Adds the next point of the line; with snap, the point is moved onto the page's grid. */
    void addPoint(Point point, boolean snap);

    /** @return the figure of the points added, added to the block; null when it has too few */
    LineFigure createFigure();
}
