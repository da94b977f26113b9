package com.taltevex.libgraph.swing;

import com.taltevex.libgraph.GraphScale;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * GraphScaleWidget is a repaint manager for a GraphScale, and
 * also provides scrolling functionality.
 * The object may be added to a JScrollPane as either the row
 * header or the column header.
 *
 * The object adds repaint and resize listeners to the given GraphScale.
 * In addition to these features, a GraphScaleWidget also
 * has a "zoom" value, which gives the number of pixels drawn
 * per unit of the scale.
 */
public class GraphScaleWidget extends javax.swing.JComponent implements javax.swing.Scrollable
{
    private GraphScale _scale;
    private int _orientation;
    /**
     * Zero or a negative value means fill the container; a positive value is pixels per scale
     * unit.
     */
    private double _zoomLevel = 0.0; // 0.0 means "fill the container"
    private java.awt.geom.Rectangle2D.Double _bounds;

    /**
     * Create a scale widget for the given scale
     *
     * Orientation must be 1, 2, 5 or 6; orientations with bit 1 set
     * are vertical scales, those with bit 2 set are horizontal scales.
     */
    public GraphScaleWidget(GraphScale gs, int orientation)
    {
        // Accept only the known orientations:
        switch (orientation) {
        // LEFT and RIGHT have the VERTICAL bit set and TOP and BOTTOM the HORIZONTAL bit; other
        // values would match neither test in the listeners or in painting.
        case GraphScale.LEFT:
        case GraphScale.TOP:
        case GraphScale.RIGHT:
        case GraphScale.BOTTOM:
            break;
        default:
            throw new IllegalArgumentException("Invalid orientation");
        }

        // Everything is okay; do it:
        _scale = gs;
        _orientation = orientation;
        _bounds = new java.awt.geom.Rectangle2D.Double();

   // Set up listeners...
		_scale.addRepaintListener(new GraphScale.RepaintListener()
		{
			public void repaintDesired(GraphScale s, double start, double end)
			{
				// we're either a horizontal scale or a vertical scale:
				// Simply mark the range as dirty and ensure that it is repainted.

				if ( (_orientation & GraphScale.HORIZONTAL) != 0 ) {
				    // Only the changed strip along the scale is repainted, mapped through the
				    // scale's own conversion for the current widget width or height.
				    GraphScaleWidget.this.repaint((int)s.posUserToDev(getWidth(), start), 0, 
						    (int)s.lengthUserToDev(getWidth(), end-start), getHeight());
				} else {
				    GraphScaleWidget.this.repaint(0, (int)s.posUserToDev(getHeight(), start),
						    getWidth(), (int)s.lengthUserToDev(getHeight(), end-start));
				}
			}
		});

		_scale.addResizeListener(new GraphScale.ResizeListener()
		{
			/**
			 * Whenever scale resizes, the parent container updates the
			 * displayed size.
			 */
			 public void scaleResized(GraphScale s, double len) 
			 {
			    // A new scale length changes the preferred size when zoomed, so size is recomputed
			    // before the full repaint.
			    GraphScaleWidget.this._updateSize();
				GraphScaleWidget.this.repaint();
			 }
		 });

		setDoubleBuffered(true);
		_updateSize();
    }

    /**
     * Return the GraphScale associated with this scale widget
     */
    public GraphScale getScale() { return _scale; }
    
    /**
     * Causes the scale length to be sized to fit the width or height
     * of the container, by setting the zoom to 0.0.
     * This mode is used by default.
     */
    public void fillContainer() { _zoomLevel = 0.0; _updateSize(); repaint(); }
    
    /**
     * Set the number of pixels drawn per unit of the scale.
     * The value 0.0 has a special meaning - see fillContainer()
     */
    public void setZoom(double pixelsPerUnit) { _zoomLevel = pixelsPerUnit; _updateSize(); repaint(); }
    
    public double getZoom() { return _zoomLevel; }
    
    /**
     * Invoked by a Swing repaint operation in order to have the
     * associated scale draw itself.
     */
    public void paintComponent(Graphics g) {
    	super.paintComponent(g);
    	// Recomputed on each paint because getGraphics is null before the widget is shown, so the
    	// constructor call can only use the 10 pixel fallback.
    	_updateSize();
    
    	if ( (_orientation & GraphScale.VERTICAL) != 0 ) {
    	    _bounds.width = getWidth();
    	    // Zoomed, the drawn length is zoom times the scale length; otherwise it is the widget
    	    // height, for example zoom 2 and length 300 give 600 pixels.
    	    _bounds.height = (_zoomLevel <= 0.0) ? (double)getHeight() :
    	        _zoomLevel * _scale.getLength();
        } else {
    	    _bounds.width = (_zoomLevel <= 0.0) ? (double)getWidth() :
    	        _zoomLevel * _scale.getLength();
    	    _bounds.height = getHeight();
        }
        
    	_scale.paint(g, _bounds, _orientation);
    }

    /**
     * Redetermine the width/height of this component
     */
    private void _updateSize() {
    	Graphics g = getGraphics();
    	Dimension newsz = null;
		

    	if ( (_orientation & GraphScale.VERTICAL) != 0 ) {
    	    double scalesize;
    	    // Without a Graphics the font cannot be measured, so 10 pixels is used across the
    	    // scale.
    	    if ( g != null ) scalesize = _scale.minWidth(g);
            else scalesize = 10.0;
            
    	    // In fill mode a very large preferred length is asked for; since the scale then tracks
    	    // the viewport, the viewport size is what applies.
    	    double graphsize = (_zoomLevel <= 0.0) ? 65536.0 : _zoomLevel * _scale.getLength();
    	    newsz = new Dimension((int)scalesize, (int)graphsize);
        } else {
    	    double graphsize = (_zoomLevel <= 0.0) ? 65536.0 : _zoomLevel * _scale.getLength();
    	    double scalesize;
    	    if ( g != null )   scalesize = _scale.minHeight(g);
            else scalesize = 10.0;
    	    
    	    newsz = new Dimension((int)graphsize, (int)scalesize);
        }

    	if ( g != null ) g.dispose();

    	// revalidate is called only on a real change, because this runs on every paint and an
    	// unconditional revalidate would lay out again each time.
    	if ( !getPreferredSize().equals(newsz) ) {
    	    setPreferredSize(newsz);
    	    revalidate();
        }
    }
    
    ///// javax.swing.Scrollable methods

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
    	// Scrolling by 1 pixel per step; the scroll pane's increments come from the main view, not
    	// the header.
    	return 1;
    }

    /**
     * Return the amount to scroll if the user hits the unit increment
     * button.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect,
		    int orientation, int direction) {
    	return 1;
    }

    /**
     * Whether this scrollable's viewport height should track down to the height of the scrollpane...
     * Yes, unless this is a zoomed vertical scale
     */
    public boolean getScrollableTracksViewportHeight() {
    	// A zoomed vertical scale has its own fixed height and must scroll; otherwise it is
    	// stretched to the viewport.
    	if ( ((_orientation & GraphScale.VERTICAL) != 0) && (_zoomLevel > 0.0)) return false;
		return true;
    }
    
    public boolean getScrollableTracksViewportWidth() {
    	// Same rule for horizontal scales: only a zoomed horizontal scale keeps its own width.
    	if ( ((_orientation & GraphScale.HORIZONTAL) != 0) && (_zoomLevel > 0.0)) return false;
		return true;
    }
}
