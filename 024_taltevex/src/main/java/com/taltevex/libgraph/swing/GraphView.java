/*
 * Draws a Graph in a Swing component by passing the area inside its border to a GraphPainter,
 * which holds the graph, title and scales. The same three listeners are moved from graph to graph
 * by setGraph, so only the current graph can trigger repaints of this view.
 */
package com.taltevex.libgraph.swing;

import com.taltevex.libgraph.Graph;
import com.taltevex.libgraph.GraphPainter;
import com.taltevex.libgraph.GraphScale;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * GraphView renders a Graph, together with its title and scales,
 * using a GraphPainter.
 */
public class GraphView extends JComponent
{
    /**
     * The painter is the only holder of the graph; getGraph reads it back from there.
     */
    private GraphPainter _painter;
    /**
     * These two are reused on every paint; paintComponent is synchronized on this view so
     * overlapping calls cannot overwrite them mid-paint.
     */
    private Rectangle _bounds = new Rectangle();
    private Insets _insets = new Insets(0,0,0,0);
    
    private Graph.OriginListener _originListener;
    private Graph.ResizeListener _resizeListener;
    private Graph.RepaintListener _repaintListener; 
    
    /**
     * Create a GraphView which does not have a graph yet
     */
    public GraphView()
    {
        _painter = new GraphPainter();
        setDoubleBuffered(true);
        
        // Every listener ignores its arguments and repaints the whole component.
        _originListener = new Graph.OriginListener()
        {
            public void originMoved(Graph g, double oldX, double oldY) { GraphView.this.repaint(); }
        };
        _resizeListener = new Graph.ResizeListener()
        {
            public void graphResized(Graph g, double oldW, double oldH) { GraphView.this.repaint(); }
        }; 
        _repaintListener = new Graph.RepaintListener()
        {
            public void repaintDesired(Graph g, java.awt.geom.Rectangle2D area) { GraphView.this.repaint(); }
        }; 
    }
    
    /**
     * Create a GraphView containing the given graph
     */
    public GraphView(Graph g) 
    {
        this();
        setGraph(g);
    }

    /** 
     * Sets the graph to be rendered by this view.
     */
    public void setGraph(Graph graph) 
    {
        // The old graph must be read before the painter is given the new one, or its listeners
        // could not be removed and it would keep repainting this view.
        Graph oldg = _painter.getGraph();
        
        if ( oldg != null ) {
            oldg.removeOriginListener(_originListener);
            oldg.removeResizeListener(_resizeListener);
            oldg.removeRepaintListener(_repaintListener);
        }
        
        _painter.setGraph(graph);
    
        // A null graph is accepted; the painter is cleared and no listeners are added.
        if ( graph != null ) {
            graph.addOriginListener(_originListener);
            graph.addResizeListener(_resizeListener);
            graph.addRepaintListener(_repaintListener);
        }
        
        repaint();
    }
    
    public Graph getGraph() { return _painter.getGraph(); }
    
    /**
     * Sets the title text to display
     */
    public void setTitle(String title) { _painter.setTitle(title); }
    public String getTitle() { return _painter.getTitle(); }
    
    /**
     * Return the horizontal or vertical scale
     */
    public GraphScale getHorizontalScale() { return _painter.getHorizontalScale(); }  
    public GraphScale getVerticalScale() { return _painter.getVerticalScale(); }
    
    public GraphPainter getPainter() { return _painter; }
    
    /**
     * Invoked whenever the component is painted
     */
    public synchronized void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Example: a 200x100 view with insets of 5 on each side gives bounds x=5, y=5, width 190,
        // height 90.
        getInsets(_insets);
        _bounds.x = _insets.left;
        _bounds.y = _insets.top;
        _bounds.width = getWidth() - (_insets.left + _insets.right);
        _bounds.height = getHeight() - (_insets.top + _insets.bottom);
        _painter.paint(g, _bounds);
    }
}
