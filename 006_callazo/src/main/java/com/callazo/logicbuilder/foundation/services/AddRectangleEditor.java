package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.figures.RectangleFigure;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;

import java.awt.Point;

/**
 * The editor that adds a box figure (a rectangle, or a conditional figure) to a logic block
 * between two corners; made by the rectangle and conditional figure definitions.
 */
public interface AddRectangleEditor extends DefinitionableEditor {

    /** Sets the first corner; with snap, it is moved onto the page's grid. */
    void setStartingLocation(Point location, boolean snap);

    /**
     * @param square true to make the box a square
     * @return the figure between the corners, added to the block; null when it is empty
     */
    RectangleFigure setEndingLocation(Point location, boolean snap, boolean square);
}
