package com.taltevex.libgraph;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Stacks a number of individual graph scales so that they can be
    treated as a single unit. 

    The GraphScaleStack has a single value for the lower and upper
    ranges of the scale.
 */
public class GraphScaleStack extends GraphScale
{
    public static final int FORCE_SAME = 0;
    public static final int DONT_SCALE = 1;
    public static final int SCALE_TO_FIT = 2;
    
    private ArrayList _scales;
    private int _scalePolicy = SCALE_TO_FIT;
    private ResizeListener _sl;
    private RepaintListener _pl;

    /**
     * A re-entry guard for _checkSizes; it is package-visible rather than private.
     */
    boolean _adjustingSize = false;


    //////////////////////////////////////////////////////////////////////////
    //
    // Life cycle methods
    //////////////////////////////////////////////////////////////////////////

    public GraphScaleStack()
    {
        super();
        _scales = new ArrayList();
        // Every stacked scale shares this one listener, so a length change in any of them re-runs
        // the stack's size policy.
        _sl = new ResizeListener()
        {
            public void scaleResized(GraphScale gs, double len)
            {
                _checkSizes(gs);
            }
        };
        
        // Repaint requests from stacked scales are passed on unchanged, so stack listeners see the
        // child's user range.
        _pl = new RepaintListener()
        {
            public void repaintDesired(GraphScale s, double start, double end)
            {
                fireRepaint(start, end);
            }
        };
    }
    
 
    /** Adds a scale to the stack.  No checks are done to
     * assure that scales make sense with respect to one another.
     * @param scale The scale to add to the stack.
     */
    public void add(GraphScale scale)
    {
        // Listeners are registered before the scale joins the list, and the sizes are re-checked
        // right away, so a longer scale widens the stack at once.
        scale.addResizeListener(_sl);
        scale.addRepaintListener(_pl);
        _scales.add(scale);
        _checkSizes(scale);
        fireRepaint();
    }
    
 
    /** Removes a graph scale from the stack.  The scale object passed
        must be identical to that added.  In other words,
        <code>stack.remove(new IntAxis())</code> is meaningless,
        though it may succeed if one of the contained axes happens to
        be the same as the one passed.
        @param scale The scale to remove from the stack.
     */
    public void remove(GraphScale scale)
    {
        // Removing a scale does not shrink the stack's length; it only changes when a size is
        // checked again.
        scale.removeResizeListener(_sl);
        scale.removeRepaintListener(_pl);
        _scales.remove(scale);
        fireRepaint();
    }
 

    public void removeAll()
    {
        Iterator i = _scales.iterator();
        while (i.hasNext())
        {
            GraphScale sc = (GraphScale)i.next();
            sc.removeResizeListener(_sl);
            sc.removeRepaintListener(_pl);
        }
        _scales.clear();
        fireRepaint();
    }
   
 
    /** Returns a List of all the stacked scales so that they can be
        examined linearly (ie, they can be added to a renderer that
        draws them all on separate axes).  This List is unmodifiable.
     * @return A List containing all the scales in the stack.
     */
    public List getScales()
    {
        return Collections.unmodifiableList(_scales);
    }
 

    /** Sets the scale sizing policy.
     * The only valid values for this are:
     * <ul>
     * <li><code>GraphScaleStack.FORCE_SAME</code> - All scales in the
     * stack will get the origin and length of the scale that changed.</li>
     * <li><code>GraphScaleStack.DONT_SCALE</code> and
     * <code>GraphScaleStack.SCALE_TO_FIT</code> - The length of the
     * stack becomes the greatest length of the stacked scales.</li>
     * </ul>
     * @param scalePolicy The new policy.
     */
    public void setScalePolicy(int scalePolicy)
    {
        switch (scalePolicy)
        {
            case FORCE_SAME:
            case DONT_SCALE:
            case SCALE_TO_FIT:
                _scalePolicy = scalePolicy;
                // Called with the stack itself as source, so under FORCE_SAME every child takes
                // the stack's own origin and length.
                _checkSizes(this);
                fireRepaint();
                break;
                
            default:
                throw new IllegalArgumentException("Invalid scale policy");
        }
    }
    
    
    public int getScalePolicy()
    {
        return _scalePolicy;
    }
    

    /**
     * The check runs only when the length really changes. _adjustingSize keeps the setLength calls
     * made by the sizing methods from starting another round.
     */
    public void setLength(double len)
    {
        double oldlen = getLength();
        super.setLength(len);
        if (oldlen != len)
            _checkSizes(this);
    }
 
 
    protected void paintMarkers(Graphics g, double start, double end)
    {
        Iterator i = _scales.iterator();
        Dimension2D bounds = bounds();
        Rectangle sbounds = new Rectangle();
        int side = side();
        int fill = 0;
        
        while (i.hasNext())
        {
            GraphScale sc = (GraphScale)i.next();
            int size;
            switch (side)
            {
                case LEFT:
                    size = sc.minWidth(g);
                    // Scales are laid side by side from the graph-facing edge outward, each taking
                    // its minimum size plus a 2-pixel gap, which matches the sums in minWidth and
                    // minHeight.
                    sbounds.setRect(fill, 0, size, bounds.getHeight());
                    fill = fill + size + 2;
                    break;

                case TOP:
                    size = sc.minHeight(g);
                    sbounds.setRect(0,fill, bounds.getWidth(), size);
                    fill = fill + size + 2;
                    break;

                case RIGHT:
                    size = sc.minWidth(g);
                    // For RIGHT and BOTTOM the stacking starts from the far edge, so the first
                    // scale added is drawn farthest from the left or top of the bounds.
                    sbounds.setRect(bounds.getWidth() - fill - size, 
                                    0,size, bounds.getHeight());
                    fill = fill + size + 2;
                    break;

                case BOTTOM:
                    size = sc.minHeight(g);
                    sbounds.setRect(0, bounds.getHeight() - fill - size,
                                    bounds.getWidth(), size);
                    fill = fill + size + 2;
                    break;
            }

            sc.paint(g, sbounds, side);
        }
    }


    protected void paintGridlines(Graphics g, double start, double end)
    {
        Iterator i = _scales.iterator();
        Rectangle2D.Double bounds = 
            new Rectangle2D.Double(0,0,bounds().getWidth(), bounds().getHeight());

        int side = side();
        
        while (i.hasNext())
        {
            GraphScale sc = (GraphScale)i.next();
            
            sc.paintGridlines(g, bounds, side);
        }
    }
    
 
    public int minWidth(Graphics g)
    {
        Iterator i = _scales.iterator();
        int sum = 0;
 
        while (i.hasNext())
        {
            GraphScale sc = (GraphScale)i.next();
            sum += sc.minWidth(g) + 2;
        }
 
        return sum;
    }
 

    public int minHeight(Graphics g)
    {
        Iterator i = _scales.iterator();
        int sum = 0;
 
        while (i.hasNext())
        {
            GraphScale sc = (GraphScale)i.next();
            sum += sc.minHeight(g) + 2;
        }

        return sum;
    }

    
    //////////////////////////////////////////////////////////////////////////
    //
    // Private methods
    //////////////////////////////////////////////////////////////////////////

    private void _checkSizes(GraphScale src)
    {
        synchronized (this)
        {
            try
            {
                // Resizing triggers resize events from the stacked scales.
                if (_adjustingSize) return;

                _adjustingSize = true;
                
                switch (_scalePolicy)
                {
                    case FORCE_SAME:
                        _sizeForceSame(src);
                        break;
                        
                    case DONT_SCALE:
                    case SCALE_TO_FIT:
                        _sizeScale(src);
                        break;
                }
            }
            finally {
                // The flag is cleared in a finally block, so an exception during resizing does not
                // leave the stack ignoring all later changes.
                _adjustingSize = false;
            }
        }
    }


    private void _sizeForceSame(GraphScale src)
    {
        Iterator i = _scales.iterator();
        
        while (i.hasNext())
        {
            GraphScale gs = (GraphScale)i.next();
            if (gs.getOrigin() != src.getOrigin())
                gs.setOrigin(src.getOrigin());
            
            if (gs.getLength() != src.getLength())
                gs.setLength(src.getLength());
        }

        setOrigin(src.getOrigin());
        setLength(src.getLength());
    }


    private void _sizeScale(GraphScale src)
    {
        Iterator i = _scales.iterator();
        // Starts from 0, so an empty stack, or one whose scales all have length zero or less, gets
        // length 0.
        double maxLen = 0;

        while (i.hasNext())
        {
            GraphScale gs = (GraphScale)i.next();
            if (gs.getLength() > maxLen)
                maxLen = gs.getLength();

        }
        setLength(maxLen);
    }
}
