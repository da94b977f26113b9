package com.callazo.logicbuilder.foundation.figures;

/**
 * A figure that marks a point. It has no shape to edit.
 */
public interface PointFigure extends Figure {
}
