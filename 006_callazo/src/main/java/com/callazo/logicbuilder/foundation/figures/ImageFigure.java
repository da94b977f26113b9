package com.callazo.logicbuilder.foundation.figures;

/**
 * A figure that shows an image of the program's resources. Its shape is fixed by the image, so
 * its shape can't be edited as a line's or a box's can.
 */
public interface ImageFigure extends Figure {

    /** @return the name the image is kept under in the program's resources */
    String getResourceName();
}
