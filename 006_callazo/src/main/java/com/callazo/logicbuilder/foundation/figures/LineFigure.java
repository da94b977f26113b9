package com.callazo.logicbuilder.foundation.figures;

/**
 * A figure that draws a line through its points. Its shape is edited point by point.
 */
public interface LineFigure extends Figure {
}
