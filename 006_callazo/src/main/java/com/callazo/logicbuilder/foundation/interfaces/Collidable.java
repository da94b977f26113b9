package com.callazo.logicbuilder.foundation.interfaces;

import java.awt.Rectangle;
import java.util.List;

/**
 * An interface for objects that are collidable
 *
 */
public interface Collidable extends Boundable {
    /**
     * One of the valid collidable Types
     */
    int MICROBLOCK = 1;

    /**
     * One of the valid collidable Types
     */
    int CONNECTOR = 2;

    /**
     * Get the list of rectangles in which I want to abide by collision rules.
     *
     * @return the list of <code>Rectangle</code> objects used for collision
     */
    List<Rectangle> getCollisionRectangles();

    /**
     * Get the type of this collidable.
     *
     * @return the type of this collidable.
     */
    int getCollidableType();
}
