package com.callazo.logicbuilder.foundation;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Helpers for placing and painting things on the logic page.
 */
public class Utility {

    /** Items on the logic page sit on a grid of this many pixels. */
    public static final int GRID_SIZE = 8;

    /** Half the width of a selection handle, and of the area a connector collides in. */
    private static final int HANDLE_HALF_SIZE = 2;

    private Utility() {
    }

    /**
     * Moves the point to the nearest grid point.
     */
    public static void snapPointToGrid(Point point) {
        point.setLocation(snap(point.x), snap(point.y));
    }

    private static int snap(int value) {
        return Math.round(value / (float) GRID_SIZE) * GRID_SIZE;
    }

    /**
     * Paints a small square selection handle centred on the point, in the current color.
     */
    public static void paintHandle(Graphics2D graphics, int x, int y) {
        graphics.fillRect(x - HANDLE_HALF_SIZE, y - HANDLE_HALF_SIZE, 2 * HANDLE_HALF_SIZE + 1, 2 * HANDLE_HALF_SIZE + 1);
    }

    /**
     * Sets the rectangle to the small square around a connection point that other items may not
     * overlap.
     */
    public static void setCollisionRectangle(Point point, Rectangle collisionRectangle) {
        collisionRectangle.setBounds(point.x - HANDLE_HALF_SIZE, point.y - HANDLE_HALF_SIZE, 2 * HANDLE_HALF_SIZE + 1, 2 * HANDLE_HALF_SIZE + 1);
    }
}
