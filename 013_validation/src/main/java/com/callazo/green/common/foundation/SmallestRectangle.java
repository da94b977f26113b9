package com.callazo.green.common.foundation;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/**
 * The smallest rectangle that holds every point and rectangle given to it.
 */
public class SmallestRectangle {
    private Rectangle rectangle;

    public void sizeToAccomodate(Rectangle other) {
        if (other == null) {
            return;
        }
        if (rectangle == null) {
            rectangle = new Rectangle(other);
        } else {
            rectangle.add(other);
        }
    }

    public void sizeToAccomodate(Point point) {
        sizeToAccomodate(point.x, point.y);
    }

    public void sizeToAccomodate(List<Point> points) {
        for (Point point : points) {
            sizeToAccomodate(point);
        }
    }

    public void sizeToAccomodate(int x, int y) {
        if (rectangle == null) {
            rectangle = new Rectangle(x, y, 0, 0);
        } else {
            rectangle.add(x, y);
        }
    }

    /**
     * @return a copy of the rectangle, or an empty rectangle at (0, 0) when nothing was given.
     */
    public Rectangle getRectangle() {
        return rectangle == null ? new Rectangle() : new Rectangle(rectangle);
    }
}
