package com.taltevex.libgraph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

/**
 * A GraphScale which can be colored. The color is set on the graphics
 * context before painting, and a derived color is used for the gridlines.
 */
public abstract class ColoredGraphScale extends GraphScale {
    public final Color getColor() { return _color; }
    
    public void setColor(Color clr) {
        _color = clr;
        fireRepaint();
    }
    
    public void paint(Graphics g, Rectangle2D bounds, int side) {
        // Set first so the superclass draws the scale in this color.
        g.setColor(_color);
        super.paint(g, bounds, side);
    }
    
    public void paintGridlines(Graphics g, Rectangle2D bounds, int side) {
        // Gridlines use a color derived from the scale color rather than the scale color itself.
        g.setColor(gridlineColor(_color));
        super.paintGridlines(g, bounds, side);
    }
    
    private Color _color = Color.BLACK;    
}
