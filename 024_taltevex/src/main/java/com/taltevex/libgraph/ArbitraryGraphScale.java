package com.taltevex.libgraph;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * An horizontal or vertical scale which allows the programmer to specify the
 * points on the graph which should be labeled. Each point specified is
 * automatically labeled, and points too close together are not shown. This
 * means that the programmer can add tons of points and not worry about the
 * labels overlapping.
 */
public class ArbitraryGraphScale extends ColoredGraphScale {
    public ArbitraryGraphScale() {
    }
    
    public ArbitraryGraphScale(NumberFormat fmt) {
        this();
        _format = fmt;
    }
    
    /**
     * Add a point to this scale. A major mark is displayed at the point, with
     * the point's value labeled next to the mark. Points can be added in
     * any order. 
     *
     * @param userPos The location to add a point at.
     */
    public void addPoint(double userPos) {
        // The point set is also iterated under this lock while painting, so changes must hold it
        // too.
        synchronized (this) {
            _points.add(new _Marker(userPos));
        }
        fireRepaint();
    }
    
    /**
     * Clear all points from this scale
     */
    public void clearPoints() {
        synchronized(this) {
            _points.clear();
        }
        fireRepaint();
    }
    
    public NumberFormat getFormat() { return _format; }
    
    /**
     * Set the format to be used when converting points into string labels. The
     * default format is from <code>NumberFormat.getInstance()</code>.
     */
    public void setFormat(NumberFormat fmt) { _format = fmt; }
    
    public String label(double position) {
        return _format.format(position);
    }
    
    protected void paintMarkers(final Graphics g, double start, double end) {
        _foreachVisibleMarker(g, start, end, new _PaintAction() {
            public void paint(Graphics g, double userPos) {
                paintMajorMarker(g, label(userPos), userPos);
            }
        });
    }
    
    protected void paintGridlines(final Graphics g, double start, double end) {
        _foreachVisibleMarker(g, start, end, new _PaintAction() {
            public void paint(Graphics g, double userPos) {
                paintGridline(g, userPos);
            }
        });
    }
    
    /**
     * Height is taken only from the labels at 0 and at the scale length, plus 10 pixels of
     * padding.
     */
    public int minHeight(Graphics g) {
        FontMetrics m = g.getFontMetrics(LABEL_FONT);
        Rectangle2D startBounds = m.getStringBounds(label(0), g);
        Rectangle2D endBounds = m.getStringBounds(label(getLength()), g);
        
        if (startBounds.getHeight() > endBounds.getHeight())
            return (int) startBounds.getHeight() + 10;
        return (int) endBounds.getHeight() + 10;
    }
    
    public int minWidth(Graphics g) {
        FontMetrics m = g.getFontMetrics(LABEL_FONT);
        
        Rectangle2D startBounds = m.getStringBounds(label(0), g);
        Rectangle2D endBounds = m.getStringBounds(label(getLength()), g);

        // Uses the widest label seen in the last pass if it beats both end labels, plus 10 pixels
        // of padding.
        if  ( (_maxLabelWidth > startBounds.getWidth())
              &&
              (_maxLabelWidth > endBounds.getWidth()) ) {
            return _maxLabelWidth + 10;
        } else {
            if (startBounds.getWidth() > endBounds.getWidth())
                return (int) startBounds.getWidth() + 10;
            return (int) endBounds.getWidth() + 10;
        }
    }
    
    /**
     * Walks the points in ascending order and calls the action on each one whose label does not
     * overlap the label drawn before it. Label sizes are measured once and cached on the marker.
     */
    private void _foreachVisibleMarker(Graphics g, double start, double end,
                                       _PaintAction action) {
        synchronized (this) {
            FontMetrics metrics = g.getFontMetrics(LABEL_FONT);

            Iterator i = _points.iterator();
            // Device position before which no further label may be drawn; it moves forward past
            // each label that is accepted.
            int nextAcceptableDevPos = 0;

            final int side = side();
            
            // Rebuilt on every pass, so minWidth() reflects only the labels measured during the
            // last paint or gridline pass.
            _maxLabelWidth = 0;
            
            while (i.hasNext()) {
                _Marker m = (_Marker) i.next();
                double userPos = m.userPos;

                // The TreeSet is ordered by position, so once one point is past the end every
                // later point is too.
                if (userPos > end)
                    break;
                
                // A zero width means the label has not been measured yet. A label that really
                // measures zero wide is measured again on every pass.
                if (m.labelWidth == 0) {
                    Rectangle2D b = metrics.getStringBounds(label(userPos), g);
                    m.labelWidth = (int) b.getWidth();
                    m.labelHeight = (int) b.getHeight();
                }
                if (m.labelWidth > _maxLabelWidth)
                    _maxLabelWidth = m.labelWidth;
                
                int devPos = (int) posUserToDev(userPos);
                
                // A point whose label would overlap the previous one is skipped, and it reserves
                // no room either.
                if (devPos < nextAcceptableDevPos)
                    continue;
                
                // Just skip this point if it's too close to the edge
                if (userPos >= start)
                    action.paint(g, userPos);

                // Reserve room for this label before the next one may be drawn
                switch (side) {
                    // For LEFT and RIGHT labels stack by height with a 2 pixel gap, e.g. a label 12
                    // high at device position 40 blocks positions up to 53. Any other side value
                    // leaves the reservation unchanged.
                    case LEFT:
                    case RIGHT:
                        nextAcceptableDevPos = devPos + m.labelHeight + 2;
                        break;
                        
                    // For TOP and BOTTOM labels line up by width with a 4 pixel gap, e.g. a label
                    // 30 wide at 100 blocks positions up to 133.
                    case TOP:
                    case BOTTOM:
                        nextAcceptableDevPos = devPos + m.labelWidth + 4;
                        break;
                }
            }
        }
    }
    
    private interface _PaintAction {
        void paint(Graphics g, double userPos);
    }
    
    /**
     * Points are ordered by value, so adding a value equal to an existing point leaves the set
     * unchanged and keeps the existing marker's cached label size.
     */
    private static class _Marker implements Comparable {
        _Marker(double up) { userPos = up; }
        double userPos;
        
        int labelWidth = 0, labelHeight = 0;
        
        public int compareTo(Object o) {
            _Marker m = (_Marker) o;
            if (userPos > m.userPos)
                return 1;
            if (userPos < m.userPos)
                return -1;
            return 0;
        }
    }

    private NumberFormat _format = NumberFormat.getInstance();
    private TreeSet _points = new TreeSet();
    private int _maxLabelWidth;
}
