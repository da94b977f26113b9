package com.taltevex.libgraph.sampled;

import com.taltevex.libgraph.GraphLegend;
import com.taltevex.libgraph.GraphScale;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

/**
 * A SampledGraph is a coloured graph which is composed of samples.
 * Each data series is represented by a dot for each point, and a trend line connecting
 * the points
 */
public class SampledGraph extends com.taltevex.libgraph.ColoredGraph
{
    public static final Font LABEL_FONT = new Font("sans-serif", Font.PLAIN, 12);
    
    private Axis _hAxis, _vAxis;
    private GraphLegend _legend;
    /**
     * Series are held in a HashSet, so the order in which series are painted is unspecified and
     * adding the same series twice has no effect.
     */
    private java.util.HashSet _series;
    private boolean _drawLines, _labelSeries;
    
    public SampledGraph(Axis hAxis, Axis vAxis, GraphLegend legend)
    {
        _hAxis = hAxis;
        _vAxis = vAxis;
        _legend = legend;
        _series = new java.util.HashSet();
        _drawLines = true;
        _labelSeries = true;
    }
    
    public void addSeries(DataSeries s)
    {
        _series.add(s);
        // Every change to the series set or the flags fires a repaint so the view follows at once.
        fireRepaint();
    }
    
    public void removeSeries(DataSeries s)
    {
        _series.remove(s);
        fireRepaint();
    }
    
    /**
     * Set whether to draw lines between the points
     */
    public void setDrawLines(boolean drawLines) { _drawLines = drawLines; fireRepaint(); }
    
    /**
     * Whether to label the series on the graph (drawn near the beginning of each one)
     */
    public void setLabelSeries(boolean labelSeries) { _labelSeries = labelSeries; fireRepaint(); }
    
    public java.util.Set getSeries()
    {
        return java.util.Collections.unmodifiableSet(_series); 
    }
    
    ///// Subclassed from Graph:
    protected GraphScale makeHorizontalScale() { return _hAxis; } 
    protected GraphScale makeVerticalScale() { return _vAxis; }    
    protected GraphLegend makeLegend() { return _legend; }
    
    /**
     * Paint the body of the graph.
     *
     * Plots a dot at each point of each series, optionally connects
     * consecutive points with lines and labels each series near its start.
     *
     * This can be overridden to produce custom rendering.
     */
    protected void paintGraph(Graphics g) 
    {
        java.util.Iterator si = _series.iterator();
        
        g.setFont(LABEL_FONT);
        
        while ( si.hasNext() ) {
            DataSeries s = (DataSeries)si.next();
            // Points are sorted by the horizontal axis only, so lines run left to right; points
            // with no horizontal value are already dropped.
            java.util.List points = s.getPoints(_hAxis);
            java.util.Iterator pi = points.iterator();
            Object prevP = null, p = null;
            boolean labelled = false;
            
            while ( pi.hasNext() ) {
                p = pi.next();
                // A point with no vertical value throws NoSuchElementException here; it is skipped
                // and prevP is left unchanged, so the next line joins the last point that was
                // drawn.
                try {
                    _drawPoint(g, p);

                     // We need two points before drawing a label or lines...
                    if ( prevP != null ) {
                        if ( _drawLines ) {
                            _connectDots(g, prevP, p);
                        }
                        // The label goes beside the first drawn pair, above or below the first
                        // point depending on which way the line heads.
                        if ( _labelSeries && !labelled ) {
                            _drawLabel(g, s.getTitle(), prevP, p);
                            labelled = true;
                        }
                    }
                    prevP = p;
                } catch ( java.util.NoSuchElementException e) {}
            }
            
            // Label the series at its last drawn point if no pair of points was drawn:
            try {
                // A series with exactly one drawn point gets its label above that point; a series
                // with no drawn point gets none because prevP stays null.
                if ( _labelSeries && !labelled && prevP != null) {
                    _drawLabel(g, s.getTitle(), prevP, null);
                }
            } catch ( java.util.NoSuchElementException e ) {}
        } // foreach series
    }
    
    /**
     * Plot a dot at the given position
     */
    private void _drawPoint(Graphics g, Object p)
    {
        int xpx = (int)xUserToDev(_hAxis.valueFor(p));
        int ypx = (int)yUserToDev(_vAxis.valueFor(p));
        
        // The 8 by 8 oval is offset by 4 so that it is centred on the point.
        g.fillOval(xpx-4, ypx-4, 8, 8);
    }
    
    /**
     * Draw a line connecting two dots
     */
    private void _connectDots(Graphics g, Object p1, Object p2)
    {
        int x1, y1, x2, y2;
        
        x1 = (int)xUserToDev(_hAxis.valueFor(p1));
        y1 = (int)yUserToDev(_vAxis.valueFor(p1));
        x2 = (int)xUserToDev(_hAxis.valueFor(p2));
        y2 = (int)yUserToDev(_vAxis.valueFor(p2));
        
        g.drawLine(x1, y1, x2, y2);
    }
    
    /**
     * Draw a series label right below or right above the point p1,
     * depending on whether p2 is above or below p1.
     *
     * If p2 is null, then the label is drawn above p1.
     *
     * Throws NoSuchElementException if a point has no value on one of the axes.
     */
    private void _drawLabel(Graphics g, String label, Object p1, Object p2) throws java.util.NoSuchElementException
    {
        FontMetrics m = g.getFontMetrics(g.getFont());
        Rectangle2D bounds = m.getStringBounds(label, g);
        int x, y;
        
        x = (int)xUserToDev(_hAxis.valueFor(p1));
        y = (int)yUserToDev(_vAxis.valueFor(p1));
        
        Color oldC = g.getColor();
        g.setColor(Color.BLACK);
        // Device y grows downward, so when p2 is higher in value the line rises and the label goes
        // below p1, clear of the line; the text baseline is pushed down by its height.
        if ( p2 != null && _vAxis.valueFor(p1) < _vAxis.valueFor(p2) ) {
            g.drawString(label, x + 4, y+4+(int)bounds.getHeight());
        } else {
            g.drawString(label, x + 4, y-4);
        }
        // The previous colour is restored so the next series' dots keep the colour set by the
        // caller.
        g.setColor(oldC);
    }
}
