/*
 * Gives a graph one color, black by default, that is set on the graphics context before the base
 * class paints and can be passed on to the graph's scales and legend.
 */
package com.taltevex.libgraph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

public abstract class ColoredGraph extends Graph {
    public final Color getColor() { return _color; }
    
    public void setColor(Color clr) {
        setColor(clr, true, true);
    }
    
    /**
     * A scale or legend is recolored only when its flag is set and it is a colored subclass; other
     * kinds are skipped. Calling the scale getters here creates the scales if they do not exist
     * yet.
     */
    public void setColor(Color clr,
                         boolean setScaleColors,
                         boolean setLegendColor) {
        _color = clr;
        
        if (setScaleColors) {
            GraphScale h = getHorizontalScale();
            GraphScale v = getVerticalScale();
            
            if (h instanceof ColoredGraphScale)
                ((ColoredGraphScale) h).setColor(clr);
            if (v instanceof ColoredGraphScale)
                ((ColoredGraphScale) v).setColor(clr);
        }
        
        if (setLegendColor) {
            GraphLegend l = getLegend();
            if (l instanceof ColoredGraphLegend)
                ((ColoredGraphLegend) l).setColor(clr);
        }
        
        fireRepaint();
    }
    
    public void paint(Graphics g, Rectangle2D bounds) {
        g.setColor(_color);
        super.paint(g, bounds);
    }
    
    private Color _color = Color.BLACK;
}
