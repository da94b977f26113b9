package com.callazo.logicbuilder.foundation;

import java.awt.Rectangle;

/**
 * A rectangular dirty region that starts empty: the first rectangle added is its bounds (a plain
 * one would stretch from its starting point at the origin), each later one widens them.
 */
public class RectangularDirtyRegionSmarter extends RectangularDirtyRegion {
    private boolean empty = true;

    public void add(Rectangle rectangle) {
        if (empty) {
            setBounds(rectangle);
            empty = false;
        } else {
            super.add(rectangle);
        }
    }
}
