package com.callazo.logicbuilder.foundation.interfaces;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * The part of the logic page that must be painted again. Things outside it need not be painted.
 */
public interface DirtyRegion {

    /**
     * @return true when the bounds of a thing on the page touch this region.
     */
    boolean intersects(Rectangle positionalObjectBounds);

    /**
     * Fills the region with the graphics' current color, wiping what was painted there.
     */
    void clearRegion(Graphics2D g2);

    /**
     * @return the part of the bounds that lies in this region.
     */
    Rectangle intersection(Rectangle positionalObjectBounds);

    /**
     * @return the rectangle that holds the whole region.
     */
    Rectangle getBounds();
}
