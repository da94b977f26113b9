package com.taltevex.libgraph.sampled;

/**
 * DataSeries is a titled, unordered collection of data points.
 * The points are interpreted by the Axis objects they are plotted against.
 */
public class DataSeries
{    
    private String _title;
    /**
     * A HashSet ignores a point equal to one already added, and iteration order is unspecified
     * until getPoints(Axis) sorts.
     */
    private java.util.HashSet _points;
    
    public DataSeries(String title)
    {
        _title = title;
        _points = new java.util.HashSet();
    }
    
    public String getTitle()
    {
        return _title;
    }
    
    /**
     * Add or remove an element of the series.
     */
    public void add(Object o) {_points.add(o);}
    public void remove(Object o) {_points.remove(o);}
    
    /**
     * Return all points
     */
    public java.util.Set getPoints() {
        // This is the live set, not a copy, so changes through it change the series.
        return _points;
    }
    
    /**
     * Return all points on the given axis, sorted in ascending order of value.
     */
    public java.util.List getPoints(Axis ax) 
    {
        java.util.Iterator pi = _points.iterator();
        java.util.ArrayList points = new java.util.ArrayList();
            
        while ( pi.hasNext() ) {
            Object p = pi.next();
            // A point whose valueFor throws NoSuchElementException has no value on this axis and
            // is left out of the result, so the sort below never meets it.
            try { // Might throw NoSuchElementException...
                ax.valueFor(p);
                points.add(p);
            } catch ( java.util.NoSuchElementException e) {}
        }
        
        // The axis itself is the comparator, so the order is ascending by ax.valueFor.
        java.util.Collections.sort(points, ax);
        return points;
    }
}
