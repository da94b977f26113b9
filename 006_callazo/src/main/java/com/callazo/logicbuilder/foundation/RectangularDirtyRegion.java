/*
 * Tracks a rectangular area to repaint: it grows through add and expand, is tested against object
 * bounds, is cleared by filling it, and can be outlined in orange.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class RectangularDirtyRegion implements DirtyRegion {

    /**
     * Starts empty, with zero width and height, which add treats as "no region yet".
     */
    private Rectangle bounds = new Rectangle();

    public RectangularDirtyRegion() {
    }

    public RectangularDirtyRegion(Rectangle bounds) {
        // Stores the given Rectangle itself, so add and expand also change the caller's object.
        this.bounds = bounds;
    }

    @Override
    public boolean intersects(Rectangle positionalObjectBounds) {
        return bounds.intersects(positionalObjectBounds);
    }

    @Override
    public void clearRegion(Graphics2D g2) {
        // The +1 covers the right and bottom edge pixels that drawRect paints beyond width and
        // height.
        g2.fillRect(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
    }

    @Override
    public Rectangle intersection(Rectangle positionalObjectBounds) {
        return bounds.intersection(positionalObjectBounds);
    }

    @Override
    public String toString() {
        return "Rectangular Dirty Region (" + bounds.x + ", " + bounds.y + ") Width: " + bounds.width + ". Height: " + bounds.height + " ( Max X:" + (bounds.x + bounds.width) + ". Max Y: " + (bounds.y + bounds.height) + " )";
    }

    public void paint(Graphics2D g2) {
        g2.setColor(Color.orange);
        g2.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        // The inner outline is inset by 2 on every side.
        g2.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4);
    }

    public void setBounds(Rectangle rectangle) {
        bounds.setBounds(rectangle);
    }

    @Override
    public Rectangle getBounds() {
        return bounds;
    }

    public void add(Rectangle rectangle) {
        // Rectangles with no width or height are ignored
        if ((rectangle.width == 0) || (rectangle.height == 0)) {
            return;
        }
        // Adopting the first rectangle outright avoids Rectangle.add stretching the region to the
        // empty origin at (0,0).
        if ((bounds.width == 0) && (bounds.height == 0)) {
            bounds.setBounds(rectangle);
        } else {
            bounds.add(rectangle);
        }
    }

    /**
     * With bounds (10,10,100,50) and border 5, the translate gives (5,5,100,50) and the new size
     * then gives (5,5,110,60): the border is added evenly on every side.
     */
    public void expand(int borderSize) {
        bounds.translate(-borderSize, -borderSize);
        int doubleBorderSize = 2 * borderSize;
        bounds.setSize(bounds.width + doubleBorderSize, bounds.height + doubleBorderSize);
    }
}
