package com.callazo.logicbuilder.foundation.figures;

/**
 * A figure that draws a box between two corners.
 */
public interface RectangleFigure extends Figure {
}
