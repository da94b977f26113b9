/*
 * Colors a legend by setting its stored color, black by default, on the graphics context before
 * the base legend paints.
 */
package com.taltevex.libgraph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

public abstract class ColoredGraphLegend extends GraphLegend {
    public void setColor(Color clr) { _clr = clr; }
    public Color getColor() { return _clr; }

    public void paint(Graphics g, Rectangle2D bounds) {
        g.setColor(_clr);
        super.paint(g, bounds);
    }
    
    private Color _clr = Color.BLACK;
}
