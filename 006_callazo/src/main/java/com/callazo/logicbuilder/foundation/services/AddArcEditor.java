package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.figures.ArcFigure;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;

import java.awt.Point;

/**
 * The editor that adds an arc figure to a logic block: its center, then the points its starting
 * and ending angles point to; made by the arc definition.
 */
public interface AddArcEditor extends DefinitionableEditor {

    /** Sets the arc's center; with snap, it is moved onto the page's grid. */
    void setCenterPoint(Point centerPoint, boolean snap);

    void setStartingAnglePoint(Point point);

    /** @return the arc, added to the block */
    ArcFigure setEndingAnglePoint(Point point);
}
