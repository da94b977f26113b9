/*
 * Checks that expanding a dirty region grows its bounds on each side and that adding an empty
 * rectangle leaves the bounds unchanged.
 */
package com.callazo.logicbuilder.foundation;

import org.junit.jupiter.api.Test;

import java.awt.Rectangle;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RectangularDirtyRegionTest {

    @Test
    void regionGrowsByTheBorderOnEverySide() {
        RectangularDirtyRegion region = new RectangularDirtyRegion(new Rectangle(10, 10, 100, 50));
        // Growing by 5 on every side moves x and y from 10 to 5 and widens 100 to 110 and 50 to
        // 60.
        region.expand(5);
        assertEquals(new Rectangle(5, 5, 110, 60), region.getBounds());
        // A rectangle of zero width is empty, so the bounds stay the same even though it lies far
        // to the right.
        region.add(new Rectangle(200, 0, 0, 10));
        assertEquals(new Rectangle(5, 5, 110, 60), region.getBounds());
    }
}
