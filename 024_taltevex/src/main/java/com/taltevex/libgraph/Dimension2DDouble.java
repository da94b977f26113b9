package com.taltevex.libgraph;

import java.awt.geom.Dimension2D;

/**
 * A Dimension2D with double precision width and height, open as public fields.
 */
public class Dimension2DDouble extends Dimension2D {
    public double width;
    public double height;

    /** A zero by zero dimension. */
    public Dimension2DDouble() {
    }

    public Dimension2DDouble(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() { return width; }
    public double getHeight() { return height; }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public String toString() {
        return getClass().getName() + "[width=" + width + ",height=" + height + "]";
    }
}
