package com.taltevex.libgraph.swing;

import com.taltevex.libgraph.Graph;
import com.taltevex.libgraph.GraphScale;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

/**
 * GraphWidget is a basic widget for rendering a Graph to the
 * screen.  It is simpler than a GraphView, but can be used inside of
 * a scroller.
 *
 * GraphWidget renders the graph using the graph's scale.
 * You can set a calibrated zoom level which indicates how
 * many pixels to draw per work unit.  For example, a horizontal
 * zoom level of 5 causes each work unit represented by the graph's horizontal
 * scale to be five pixels wide on the screen.
 */
public class GraphWidget extends JComponent implements javax.swing.Scrollable
{     
    private Graph _graph; 
    
    /**
     * A value of 0.0 means fill the container in that direction; a positive value is pixels per
     * graph unit.
     */
    private double _hDevPerUser = 0.0, _vDevPerUser = 0.0;
    private double _hScrollBlockIncr = 10.0, _vScrollBlockIncr = 10.0,
        _hScrollUnitIncr = 1.0, _vScrollUnitIncr = 1.0;

    /** 
     * The horizontal and vertical scale widgets, if the graph has them...
     */
    private GraphScaleWidget _horizScale, _vertScale;

    private Rectangle2D.Double _bounds = new Rectangle2D.Double();
    
    private Graph.OriginListener _originListener;
    private Graph.ResizeListener _resizeListener;
    private Graph.RepaintListener _repaintListener;

    /**
     * Create a GraphWidget with no associated Graph object
     */
    public GraphWidget() 
    { 
        setBackground(Color.WHITE);
        setOpaque(true);
        setAutoscrolls(true);
        setDoubleBuffered(true);
        setFocusable(true);
        
        // Called before any graph is set, so _graph is still null; with both zooms at 0.0 the null
        // graph is never read.
        _updateSize();
        
        _originListener = new Graph.OriginListener()
        {
            public void originMoved(Graph g, double oldX, double oldY) { GraphWidget.this.repaint(); }
        };
        _resizeListener = new Graph.ResizeListener()
        {
                public void graphResized(Graph g, double oldWidth, double oldHeight) {
                GraphWidget.this._updateSize(); // getPreferredSize size depends on the width
                // Only in fill mode does a new graph width or height change pixels per unit, so
                // only then is a full repaint needed.
                if ( (oldWidth != g.getWidth() && _hDevPerUser == 0.0) ||
                    (oldHeight != g.getHeight() && _vDevPerUser == 0.0) ) {
                    GraphWidget.this.repaint(); // ...pixel-per-user value changes
                }
            }
        };
        _repaintListener = new Graph.RepaintListener()
        {
                        public void repaintDesired(Graph g, Rectangle2D area) {
                Dimension sz = GraphWidget.this.getSize();
                int x = (int)g.xUserToDev(sz, area.getX());
                // Device y is flipped, so the top of the area is its y plus its height, and that
                // maps to the smallest device y of the dirty rectangle.
                int y = (int)g.yUserToDev(sz, area.getY() + area.getHeight()); // top of area
                int w = (int)g.widthUserToDev(sz, area.getWidth());
                int h = (int)g.heightUserToDev(sz, area.getHeight());
                GraphWidget.this.repaint(x, y, w, h);
            }
        };
    }

    /**
     * Create a GraphWidget containing the given Graph
     */
    public GraphWidget(Graph graph) { this(); setGraph(graph); }

    /**
     * Sets the graph to render
     */
    public void setGraph(Graph graph) 
    {
        // Listeners come off the old graph first so it no longer repaints or resizes this widget.
        if ( _graph != null ) {
            _graph.removeOriginListener(_originListener);
            _graph.removeRepaintListener(_repaintListener);
            _graph.removeResizeListener(_resizeListener);
        }
        
        _graph = graph;
        
        if ( _graph != null ) {
            // New scale widgets are made for each graph; if the new graph lacks a scale, that
            // side has no widget.
            _horizScale = ( graph.getHorizontalScale() != null ) ? new GraphScaleWidget(graph.getHorizontalScale(), 
                GraphScale.TOP) : null;
            _vertScale = ( graph.getVerticalScale() != null ) ? new GraphScaleWidget(graph.getVerticalScale(), 
                GraphScale.LEFT) : null;
            if ( _horizScale != null && _hDevPerUser > 0.0 ) _horizScale.setZoom(_hDevPerUser);
            if ( _vertScale != null && _vDevPerUser > 0.0 ) _vertScale.setZoom(_vDevPerUser);

            _graph.addOriginListener(_originListener);
            _graph.addRepaintListener(_repaintListener);
            _graph.addResizeListener(_resizeListener);
        } else {
            _horizScale = null;
            _vertScale = null;
        }
        _setupScrollPane(_horizScale, _vertScale);
        _updateSize();
        repaint();
    }

    final public Graph getGraph() { return _graph; }
    
    final public GraphScaleWidget getHorizontalScale() { return _horizScale; }
    final public GraphScaleWidget getVerticalScale() { return _vertScale; }

    
    ///// Calibrated zooming operations:
    
    /**
     * Fill the widget's container horizontally.
     * This is the default behaviour of the widget (zoom = 0.0).
     */
    public void fillContainerHorizontally() 
    { 
        _hDevPerUser = 0.0; 
        // The scale header keeps the same zoom as the body so the two stay aligned while
        // scrolling.
        if ( _horizScale != null ) _horizScale.fillContainer();
        _updateSize();
        repaint(); 
    }
    
    /**
     * Fill the widget's container vertically.
     * This is the default behaviour of the widget (zoom = 0.0).
     */
    public void fillContainerVertically() 
    { 
        _vDevPerUser = 0.0; 
        if ( _vertScale != null ) _vertScale.fillContainer();
        _updateSize();
        repaint(); 
    }
    
    /** 
     * Set a calibrated zoom which will cause the graph increases or decreases 
     * its displayed width, in pixels, by the given factor for each 1.0 increase
     * in the graph coordinates.
     */
    public void setHorizontalZoom(double zoom)
    {
        _hDevPerUser = zoom;
        // Passing the same zoom to the header widget keeps the ruler in step with the body.
        if ( _horizScale != null ) _horizScale.setZoom(zoom);
        _updateSize();
        repaint();
    }
    
    public double getHorizontalZoom() { return _hDevPerUser; }
    
 
    /** 
     * Set a calibrated zoom which will cause the graph increases or decreases 
     * its displayed height, in pixels, by the given factor for each 1.0 increase
     * in the graph coordinates.
     */
    public void setVerticalZoom(double zoom)
    {
        _vDevPerUser = zoom;
        if ( _vertScale != null ) _vertScale.setZoom(zoom);
        _updateSize();
        repaint();
    }
    
    public double getVerticalZoom() { return _vDevPerUser; }

    
    /**
     * Use this method to change the scroll increments for up/down
     * and right/left scrolls.  These change the amount
     * of scrolling that occurs when the user clicks on the up or 
     * down arrows respectively of a scroller.
     * 
     * Values are given in graph work units; for example a step increment 
     * of 10 indicates that the scroller should scroll horizontally by 10 distance
     * units (of the graph's x-axis) when the right arrow is pressed.
     */
    public void setScrollIncrements(double hBlock, double vBlock, double hUnit, double vUnit)
    {
        _hScrollBlockIncr = hBlock;
        _vScrollBlockIncr = vBlock;
        _hScrollUnitIncr = hUnit;
        _vScrollUnitIncr = vUnit;
    }
    
    /**
     * Sets up a scrollpane, if this object is in one, to use the horizontal
     * and vertical scales
     */
    public void addNotify()
    {
        super.addNotify();
        // Headers can only be installed once the widget has a parent, so this waits for addNotify.
        _setupScrollPane(getHorizontalScale(), getVerticalScale());
    }
    
    public void removeNotify()
    {
        super.removeNotify();
        // Passing null clears the row and column headers this widget put in place.
        _setupScrollPane(null, null);
    }
    
    /*
       HANDLING ROW & COLUMN HEADERS
       =============================
       When added directly to the viewport of a scrollpane, GraphWidget installs its scale
       widgets as the column and row headers of that scrollpane, and removes them again
       when it is removed.
    */
    
    /**
     * Invoked whenever the component is painted
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        g.setColor(getBackground());
        // The background is filled by hand as well as by the superclass, so the part of the clip
        // outside the graph bounds is cleared too.
        g.fillRect(0, 0, getWidth(), getHeight());
        if ( _graph == null ) return;
        
        // Calculate bounds for the graph to display in, based on current zoom levels, and draw it:
        _bounds.width = getWidth();
        _bounds.height = getHeight();
        
        // Zoomed, the drawn width is zoom times graph width, so it may be wider than the widget;
        // for example 5 pixels per unit over 200 units is 1000 pixels.
        if ( _hDevPerUser > 0.0 ) {
            _bounds.width = _hDevPerUser * _graph.getWidth();
        }
        if ( _vDevPerUser > 0.0 ) {
            _bounds.height = _vDevPerUser * _graph.getHeight();
        }
        
        // Gridlines are drawn before the graph so the data is painted on top of them.
        if ( _graph.getHorizontalScale() != null ) _graph.getHorizontalScale().paintGridlines(g, _bounds, GraphScale.TOP);
        if ( _graph.getVerticalScale() != null ) _graph.getVerticalScale().paintGridlines(g, _bounds, GraphScale.LEFT);
        _graph.paint(g, _bounds);
    }

    ///// javax.swing.Scrollable implementation

    /**
     * Return the preferred size of the viewport. For Scrollables whose
     * implicit height or width is always sufficient for the viewport,
     * this is generally the preferred size of the Scrollable.
     */
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    /**
     * Return the amount to scroll if the user hits the block
     * increment area.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect,
            int orientation, int direction) {
        if (orientation == SwingConstants.VERTICAL) {
            // The increment is given in graph units and turned into pixels for the current size,
            // so 10 units at 3 pixels per unit scroll 30 pixels.
            return (int)_graph.heightUserToDev(getSize(), _vScrollBlockIncr);
        } else {
            return (int)_graph.widthUserToDev(getSize(), _hScrollBlockIncr);
        }
    }

    /**
     * Return the amount to scroll if the user hits the unit increment
     * button.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect,
            int orientation, int direction) {
        if (orientation == SwingConstants.VERTICAL) {
            return (int)_graph.heightUserToDev(getSize(), _vScrollUnitIncr);
        } else {
            return (int)_graph.widthUserToDev(getSize(), _hScrollUnitIncr);
        }
    }

    /**
     * Whether this scrollable's viewport height should track down to the height of the scrollpane...
     * Yes, unless a vertical zoom is set
     */
    public boolean getScrollableTracksViewportHeight() {
        // With a fixed vertical zoom the height is fixed and must scroll; at 0.0 the widget
        // stretches to the viewport.
        return ( _vDevPerUser == 0.0 );
    }
    
    public boolean getScrollableTracksViewportWidth() {
        return ( _hDevPerUser == 0.0 );
    }

    /**
     * Determine the size at which the object should be displayed.
     */
    private void _updateSize() {
        // In fill mode a very large size is asked for and the tracking flags clamp it to the
        // viewport; zoomed, the size is graph extent times zoom, truncated to whole pixels.
        Dimension sz = new Dimension(
            (_hDevPerUser == 0.0 || _graph == null) ? 65536 : (int)(_graph.getWidth() * _hDevPerUser),
            (_vDevPerUser == 0.0 || _graph == null) ? 65536 : (int)(_graph.getHeight() * _vDevPerUser));
        
        // revalidate is called only when the size really changes, which avoids layout loops during
        // resize events.
        if ( !getPreferredSize().equals(sz) ) {
            setPreferredSize(sz);
            revalidate();
        }
    }
	
    private void _setupScrollPane(JComponent horiz, JComponent vert)
    {
	Container parent = getParent();
	if ( parent instanceof JViewport ) {
	    Container grandp = parent.getParent();	
	    if ( grandp != null && grandp instanceof JScrollPane ) {
		JScrollPane pane = (JScrollPane)grandp;
		// Headers are installed only when this widget is the scroll pane's main viewport view, not
		// a header itself.
		if ( pane.getViewport() == parent ) {
		    	pane.setColumnHeaderView(horiz);
		    	pane.setRowHeaderView(vert);
                }
            }
        }
    }
}
