package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Highlightable;

import java.awt.Rectangle;

/**
 * An area of the logic page to highlight where no item is (for example where an item could not
 * be placed).
 */
public class HighlightableRectangle implements Highlightable {
    private final Rectangle bounds;

    public HighlightableRectangle(int x, int y, int width, int height) {
        bounds = new Rectangle(x, y, width, height);
    }

    /** @return a copy of the area, so the caller may change it. */
    public Rectangle getBounds() {
        return new Rectangle(bounds);
    }
}
