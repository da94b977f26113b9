package com.taltevex.libgraph;

import java.awt.Graphics;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

/**
 * The key of a graph: a small painting that names what the graph shows. It is laid out by
 * asking size() and then painted into the bounds it was given.
 */
public abstract class GraphLegend {
    /**
     * Paint this legend using the graphics context g, within 'bounds'.
     *
     * @param g The graphics context to draw into; its colour is passed on
     * @param bounds The area of 'g' to paint into; its width and height
     * become the result of bounds()
     */
    public void paint(Graphics g, Rectangle2D bounds) {
        synchronized (this) {
            _bounds.setSize(bounds.getWidth(), bounds.getHeight());
            // As in Graph.paint(): a child context translated to the bounds origin and clipped to
            // its size.
            Graphics lg = g.create((int) bounds.getX(), (int) bounds.getY(),
                                   (int) bounds.getWidth(), (int) bounds.getHeight());
            try {
                paintLegend(lg);
            } finally {
                lg.dispose();
            }
        }
    }

    /**
     * The size given to the last paint(); it does not change while paintLegend() runs.
     */
    protected final Dimension2D bounds() {
        return _bounds;
    }

    /**
     * Paint the legend with its origin at (0, 0) of g, within bounds().
     */
    public abstract void paintLegend(Graphics g);

    /**
     * The size this legend needs when painted with g.
     */
    public abstract Dimension2D size(Graphics g);

    private Dimension2DDouble _bounds = new Dimension2DDouble();
}
