/*
 * Stacks several legends top to bottom in the order they were added. size reports the widest child
 * and the summed heights, and paintLegend gives each child a strip at a running offset.
 */
package com.taltevex.libgraph;

import java.awt.Graphics;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GraphLegendStack extends GraphLegend {
    /**
     * Add a legend to the stack. Each legend is stored in arrival order.
     */
    public void add(GraphLegend gl) {
        _legends.add(gl);
    }
    
    public void remove(GraphLegend gl) {
        _legends.remove(gl);
    }
    
    public List getLegends() { return Collections.unmodifiableList(_legends); }
    
    public void paintLegend(Graphics g) {
        // Every child gets the full width of this legend's current bounds. Only y and height
        // change from one child to the next.
        Rectangle2D.Double bounds = new Rectangle2D.Double(0, 0, bounds().getWidth(), 0);
        Iterator i = _legends.iterator();
        int fill = 0;
        
        while (i.hasNext()) {
            GraphLegend gl = (GraphLegend) i.next();
            Dimension2D size = gl.size(g);
            
            bounds.y = fill;
            bounds.height = size.getHeight();
            
            gl.paint(g, bounds);
            
            // The offset grows by the truncated height plus a 3 pixel gap. For example, children
            // 12.5 and 10 high are painted at y 0 and y 15.
            fill += (int) bounds.height + SPACING;
        }
    }
    
    public Dimension2D size(Graphics g) {
        Iterator i = _legends.iterator();
        double width = 0, height = 0;
        
        while (i.hasNext()) {
            GraphLegend gl = (GraphLegend) i.next();
            Dimension2D size = gl.size(g);
            
            if (size.getWidth() > width)
                width = size.getWidth();
            
            // The gap is added after every child, including the last one. For example, children 12
            // and 10 high report a total height of 28.
            height += size.getHeight() + SPACING;
        }
        
        return new Dimension2DDouble(width, height);
    }
    
    private LinkedList _legends = new LinkedList();
    private static final int SPACING = 3;
}
