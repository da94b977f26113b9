package com.callazo.logicbuilder.foundation.figures;

/**
 * A box on the logic page whose contents are shown only while a condition of the program holds.
 */
public interface ConditionalFigure extends RectangleFigure {
}
