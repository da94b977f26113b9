package com.taltevex.libgraph.sampled;

import com.taltevex.libgraph.LinearGraphScale;

import java.awt.Graphics;
import java.util.Comparator;

/**
 * An Axis represents a linear scale against which data series are plotted.
 * In addition to the features described in GraphScale, an Axis also maintains
 * a set of "target values" which should be rendered as gridlines on the graph. 
 */
public abstract class Axis extends LinearGraphScale implements Comparator
{
    private String _title;
    /**
     * Targets are kept as Doubles in natural order, so a duplicate value is stored once and
     * paintGridlines can stop at the first target past the range.
     */
    private java.util.TreeSet _targets;
    
    public Axis(String title)
    {
        _title = title;
        _targets = new java.util.TreeSet();
    }
    
    /**
     * For the given object, return the value on this axis.
     * How the value is derived depends on the raw data stored in the series.
     */
    public abstract double valueFor(Object point);

    public String getTitle() { return _title; }
    public void setTitle( String t) { _title = t; }
    
    // Add and remove gridlines for specific target values.
    public void addTarget(double t) { _targets.add(new Double(t)); }
    /**
     * Removal matches by Double equality, so only a value exactly equal to one passed to addTarget
     * is removed.
     */
    public void removeTarget(double t) { _targets.remove(new Double(t)); }
    public void clearTargets() { _targets.clear(); }
    /**
     * Callers get a read-only view that still reflects later addTarget and removeTarget calls.
     */
    public java.util.SortedSet getTargets() { return java.util.Collections.unmodifiableSortedSet(_targets); }
    
    /**
     * Paint the gridlines in range (start, end) 
     *
     * Targets are painted as double-width lines.
     *
     * This implementation delegates to the superclass's paintGridlines() and then paints
     * each of the defined targets visible in the range.
     */
    protected void paintGridlines(Graphics g, double start, double end) 
    {
        // Targets are visited in ascending order; values below start are skipped and the loop ends
        // at the first value above end, so both ends of the range are inclusive.
        java.util.Iterator i = _targets.iterator();
        
        super.paintGridlines(g, start, end);
        // Set after the superclass call, so targets are drawn in this axis's colour whatever that
        // call left set.
        g.setColor(getColor());
        
        while ( i.hasNext() ) {
            Double t = (Double)i.next();
            int pos;
            
            if ( t.doubleValue() < start ) continue;
            if ( t.doubleValue() > end ) break;
            
            pos = (int)posUserToDev(t.doubleValue());
            // When bit 2 of side() is clear the axis is vertical; device positions are flipped
            // against the height so larger values sit higher, and a horizontal line spans the full
            // width.
            if ( (side() & 2) == 0 ) {
                pos = (int)bounds().getHeight() - pos;
                g.drawLine(0, pos, (int)bounds().getWidth(), pos);
                // The second line one pixel further on gives the target its double width.
                g.drawLine(0, pos+1, (int)bounds().getWidth(), pos+1);
            } else {
                g.drawLine(pos, 0, pos, (int)bounds().getHeight());
                g.drawLine(pos+1, 0, pos+1, (int)bounds().getHeight());
            }
        }
    }
    
    ///// Comparator methods /////
    public int compare(Object o1, Object o2)
    {
        // Points are ordered by their value on this axis, so equal values compare as 0 even when
        // the points differ.
        double v1 = valueFor(o1);
        double v2 = valueFor(o2);
        if ( v1 < v2 ) return -1;
        if ( v1 > v2 ) return 1;
        return 0;
    }
    
    public String toString() { return getTitle(); }
}
