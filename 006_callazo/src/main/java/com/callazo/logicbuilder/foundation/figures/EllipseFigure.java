package com.callazo.logicbuilder.foundation.figures;

/**
 * A figure that draws an ellipse (or a circle) in a box.
 */
public interface EllipseFigure extends Figure {
}
