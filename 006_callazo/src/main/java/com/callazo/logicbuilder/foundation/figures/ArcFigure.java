package com.callazo.logicbuilder.foundation.figures;

/**
 * A figure that draws an arc. Its shape is fixed by its angles, so its shape can't be edited as a
 * line's or a box's can.
 */
public interface ArcFigure extends Figure {
}
