package com.callazo.logicbuilder.foundation.interfaces;

import java.awt.Point;

/**
 * Something the user can move on the logic page.
 */
public interface Movable {

    /** @return the top left corner. */
    Point getLocation();

    void setLocation(Point newLocation);
}
