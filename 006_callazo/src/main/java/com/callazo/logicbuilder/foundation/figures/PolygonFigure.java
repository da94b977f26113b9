package com.callazo.logicbuilder.foundation.figures;

/**
 * A figure that draws a closed shape through its points: a line whose last point joins its first.
 */
public interface PolygonFigure extends LineFigure {
}
