package com.taltevex.libgraph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.EventListener;

import javax.swing.event.EventListenerList;

/** Base for any graph scale object.  An axis need not be linear, which
    may make phrases like "length" confusing.
    <p>
    One note about semantics: the _origin_ of a scale is the lowest
    numerical point along the scale.
*/
public abstract class GraphScale 
{
    public static final Font LABEL_FONT = new Font("sans-serif", Font.PLAIN, 10);
 
    /** This is a vertical axis */
    public static final int VERTICAL = 0x01;

    /** This is a horizontal axis */
    public static final int HORIZONTAL = 0x02;

    /**
     * Extra bit that picks the alternate side of an axis. LEFT and TOP are the bare orientation
     * bits, while RIGHT and BOTTOM add this bit, so masking with VERTICAL or HORIZONTAL still
     * gives the orientation.
     */
    private static final int _ALT        = 0x04;
    /** This is a vertical axis */
    public static final int LEFT = VERTICAL;
    /** This is a vertical axis */
    public static final int RIGHT = VERTICAL | _ALT;

    /** This is a horizontal axis */
    public static final int TOP = HORIZONTAL;
    /** This is a horizontal axis */
    public static final int BOTTOM = HORIZONTAL | _ALT;
    
    /** The origin is the _lowest_ numerical value of the axis.
    */
    private double           _origin;

    /** The length of the scale in user units.
     */
    private double           _length;

    private EventListenerList _listeners = new EventListenerList();

    private int _side;
    private Dimension2DDouble _bounds = new Dimension2DDouble();

    private FontMetrics _fontMetrics;


    //////////////////////////////////////////////////////////////////////////
    //
    /// Interfaces for subordinate classes.
    //
    //////////////////////////////////////////////////////////////////////////

    /** @internal
        Internal interface to implement listener for changes in the
        origin.
    */
    public static interface OriginListener extends EventListener
    {
        public void originMoved(GraphScale scale);
    }


    /** @internal
        Internal interface to implement listener for
        changes in the length of the scale.
    */
    public static interface ResizeListener extends EventListener
    {
        public void scaleResized(GraphScale scale, double length);
    }

 
    public static interface RepaintListener extends EventListener
    {
        public void repaintDesired(GraphScale scale, double axisStart,
                                   double axisEnd);
    }
 

    //////////////////////////////////////////////////////////////////////////
    //
    // Public methods
    //////////////////////////////////////////////////////////////////////////
    
    /** Adds an `OriginListener' to the graph scale.
        @param l The listener to add.
    */
    public void addOriginListener(OriginListener l)
    {
        _listeners.add(OriginListener.class, l);
    }

    /** Removes an `OriginListener' from the graph scale.
     */
    public void removeOriginListener(OriginListener l)
    {
        _listeners.remove(OriginListener.class, l);
    }

    /** Adds a `ResizeListener' to the graph scale.
     */
    public void addResizeListener(ResizeListener l)
    {
        _listeners.add(ResizeListener.class, l);
    }


    /** Removes a `ResizeListener' from the graph scale.
     */
    public void removeResizeListener(ResizeListener l)
    {
        _listeners.remove(ResizeListener.class, l);
    }


    /** Adds a `RepaintListener' to the graph scale.
     */
    public void addRepaintListener(RepaintListener l)
    {
        _listeners.add(RepaintListener.class, l);
    }


    /** Removes a `RepaintListener' from the graph scale.
     */
    public void removeRepaintListener(RepaintListener l)
    {
        _listeners.remove(RepaintListener.class, l);
    }


    /** @internal
        Tells all `OriginListener's that the origin has moved.
    */
    protected void fireOriginMoved()
    {
        EventListener[] list = _listeners.getListeners(OriginListener.class);
        for (int i = 0; i < list.length; i++)
        {
            ((OriginListener)list[i]).originMoved(GraphScale.this);
        }
    }


    /** @internal
        Tells all ResizeListeners that the length of the graph
        scale has changed.
    */
    protected void fireResize()
    {
        EventListener[] list = _listeners.getListeners(ResizeListener.class);
        for (int i = 0; i < list.length; i++)
        {
            ((ResizeListener)list[i]).scaleResized(GraphScale.this, _length);
        }
    }
 

    /** Informs repaint listeners that the scale has changed
        significantly.  The entire axis should be repainted.
     */
    protected void fireRepaint()
    {
        fireRepaint(0, _length);
    }


    /** Informs repaint listeners that repainting of a range
        of the axis is required.
     @param start The user coordinate for the start of the range.
     @param end The user coordinate for the end of the range.
     */
    protected void fireRepaint(double start, double end)
    {
        EventListener[] list = _listeners.getListeners(RepaintListener.class);
        for (int i = 0; i < list.length; i++)
        {
            ((RepaintListener)list[i]).repaintDesired(GraphScale.this, start, end);
        }
    }


    /** Returns the scale origin.
     */
    public double getOrigin()
    {
        return _origin;
    }
 
 
    /** Sets the scale origin.  Origin listeners are notified only if
        the value changes.
        @param origin The new origin.
    */ 
    public void setOrigin(double origin)
    {
        // Comparing before assigning means listeners fire only on a real change; setting the same
        // value again is silent.
        double oldO = _origin;
        boolean stateChanged = (oldO != origin);
    
        _origin = origin;
        if (stateChanged)
            fireOriginMoved();
    }
 
 
    /**
     * Sets the origin without notifying listeners, for package code that must not set off events.
     */
    void _internalSetOrigin(double origin)
    {
        _origin = origin;
    }
 
 
    /** Returns the scale length in user coordinates.
     */
    public double getLength()
    {
        return _length;
    }
 
 
    /** Sets the scale length.  This method is intended to be used when
     * the data that a scale is viewing changes range or contents.
     * @param length The new length
     */
    public void setLength(double length)
    {
        double oldLength = _length;
        boolean stateChanged = (oldLength != length);
 
        _length = length;
        if (stateChanged)
            fireResize();
    }
 
 
    /**
     * Sets the length without firing resize events.
     */
    void _internalSetLength(double length)
    {
        _length = length;
    }
 
 
    protected final Dimension2D bounds()
    {
        return _bounds;
    }
 

    protected final int side()
    {
        return _side;
    }

    
    /** Converts a user coordinate to a graphic coordinate.
     * @param total_length The total length or width of the window 
     *                     drawing the scale is being drawn on
     * @param units The user coordinate to be converted
     * @return The device coordinate equivalent
     */
    public final double posUserToDev(double total_length, double units)
    {
        // Maps the origin to 0 and origin+length to total_length: with origin 10, length 20 and
        // 200 pixels, the value 15 maps to 50. A length of zero gives infinity or NaN.
        return (units - _origin) * total_length / _length;
    }
    
    
    /** Converts a user coordinate to a graphic coordinate.
     * @param units The user coordinate to be converted
     * @return The device coordinate equivalent
     */
    protected final double posUserToDev(double units)
    {
        // Vertical scales measure along the height and horizontal ones along the width, so the
        // one-argument forms are only valid after paint or paintGridlines has stored _bounds and
        // _side.
        if ((_side & VERTICAL) != 0)
            return posUserToDev(_bounds.height, units);
        else
            return posUserToDev(_bounds.width, units);
    }


    /** Converts a graphic coordinate to a user coordinate
     * @param total_length The total length or width of the window 
     *                     drawing the scale is being drawn on
     * @param px The device coordinate to be converted
     * @return The user coordinate equivalent
     */
    public final double posDevToUser(double total_length, double px)
    {
        // The inverse of posUserToDev: with origin 10, length 20 and 200 pixels, pixel 50 maps
        // back to 15.
        return px * _length  / total_length + _origin;
    }
    
    
    /** Converts a graphic coordinate to a user coordinate
     * @param px The device coordinate to be converted
     * @return The user coordinate equivalent
     */
    protected final double posDevToUser(double px)
    {
        if ((_side & VERTICAL) != 0)
            return posDevToUser(_bounds.height, px);
        else
            return posDevToUser(_bounds.width, px);
    }
        
        
    /** Converts a user length to a graphic length
     * @param total_length The total length or width of the window 
     *                     drawing the scale is being drawn on
     * @param units The user length to be converted
     * @return The device length equivalent
     */
    public final double lengthUserToDev(double total_length, double units)
    {
        // Same as posUserToDev but without the origin shift, since a length has no position.
        return units * total_length / _length;
    }
    
    
    /** Converts a user length to a graphic length
     * @param units The user length to be converted
     * @return The device length equivalent
     */
    protected final double lengthUserToDev(double units)
    {
        if ((_side & VERTICAL) != 0)
            return lengthUserToDev(_bounds.height, units);
        else
            return lengthUserToDev(_bounds.width, units);
    }
        
        
    /** Converts a graphic length to a user length
     * @param total_length The total length or width of the window 
     *                     drawing the scale is being drawn on
     * @param px The device length to be converted
     * @return The user length equivalent
     */
    public final double lengthDevToUser(double total_length, double px)
    {
        return px * _length / total_length; 
    }
    
    
    /** Converts a graphic length to a user length
     * @param px The device length to be converted
     * @return The user length equivalent
     */
    protected final double lengthDevToUser(double px)
    {
        if ((_side & VERTICAL) != 0)
            return lengthDevToUser(_bounds.height, px);
        else
            return lengthDevToUser(_bounds.width, px);
    }


    public void paint(Graphics g, Rectangle2D bounds, int side)
    {
        switch (side)
        {
            case LEFT:
            case RIGHT:
            case TOP:
            case BOTTOM:
                // Locks the scale because _bounds, _side and _fontMetrics are shared fields that
                // the marker helpers read during this call.
                synchronized (this)
                {
                    // The sub-context is one pixel wider and taller so lines drawn at the far
                    // edge, x = width or y = height, are not clipped.
                    Graphics subg = g.create((int)bounds.getX(),(int)bounds.getY(), 
                                             (int)bounds.getWidth()+1,
                                             (int)bounds.getHeight()+1);

                    
                    // The clip is in sub-context coordinates, so it gives the device range that
                    // needs painting; it is trimmed to the scale size so markers are not asked for
                    // beyond the axis.
                    Rectangle cb = subg.getClipBounds();
                    _fontMetrics = g.getFontMetrics(LABEL_FONT);
                    _bounds.setSize(bounds.getWidth(), bounds.getHeight());
                    _side = side;
                    subg.setFont(LABEL_FONT);
                    
                    if (cb.x + cb.width > _bounds.getWidth())
                        cb.width = (int)_bounds.getWidth() - cb.x;

                    if (cb.y + cb.height > _bounds.getHeight())
                        cb.height = (int)_bounds.getHeight() - cb.y;

                    if ((side & HORIZONTAL) != 0)
                    {
                        // Only the user range under the clip is passed, so subclasses can skip
                        // markers outside the area being repainted.
                        paintMarkers(subg, posDevToUser(cb.x), posDevToUser(cb.x+cb.width));
                    }
                    else
                    {
                        // Device y grows downwards, user values grow upwards.
                        paintMarkers(subg, 
                                     _length + 2 * _origin - posDevToUser(cb.y + cb.height), 
                                     _length + 2 * _origin - posDevToUser(cb.y));
                    }
                    subg.dispose();
                }
                return;
 
            default:
                throw new IllegalArgumentException("side must be LEFT, RIGHT, " +
                                                   "TOP or BOTTOM");
        }
    }


    public void paintGridlines(Graphics g, Rectangle2D bounds, int side)
    {
        switch (side)
        {
            case LEFT:
            case RIGHT:
            case TOP:
            case BOTTOM:
                synchronized (this)
                {
                    Graphics subg = g.create((int)bounds.getX(),(int)bounds.getY(), 
                                             (int)bounds.getWidth()+1,
                                             (int)bounds.getHeight()+1);
                    
                    Rectangle cb = subg.getClipBounds();
                    // The font metrics are stored here as well, because subclasses may call
                    // paintMajorMarker from their gridline painting.
                    _fontMetrics = g.getFontMetrics(LABEL_FONT);
                    _bounds.setSize(bounds.getWidth(), bounds.getHeight());
                    _side = side;
                    
                    if ((side & HORIZONTAL) != 0)
                    {
                        paintGridlines(subg, posDevToUser(cb.x), posDevToUser(cb.x+cb.width));
                    }
                    else
                    {
                        // The device range is flipped as in paint, since device y grows downward
                        // while user values grow upward.
                        paintGridlines(subg, 
                                       _length + 2 * _origin - posDevToUser(cb.y + cb.height), 
                                       _length + 2 * _origin - posDevToUser(cb.y));
                    }
                    subg.dispose();
                }
                return;
 
            default:
                throw new IllegalArgumentException("side must be LEFT, RIGHT, " +
                                                   "TOP or BOTTOM");
        }
    }


    protected abstract void paintMarkers(Graphics g, double start, double end);

    protected abstract void paintGridlines(Graphics g, double start, double end);

    
    /** Returns the minimum height of a graph scale for a horizontal
        orientation.  If the scale is oriented vertically, this
        function returns the presentation width.
    */
    public abstract int minHeight(Graphics g);
    

    /** Returns the minimum width of the graph scale.  If the scale is
        aligned vertically, this should be the width of the scale.  If
        we're aligned horizontally, this should return the general
        scale-width request.
    */
    public abstract int minWidth(Graphics g);


    protected void paintMajorMarker(Graphics g, String label, double position)
    {
        // Depends on _fontMetrics having been set by paint or paintGridlines; calling this before
        // either throws a NullPointerException.
        Rectangle2D lbounds = _fontMetrics.getStringBounds(label, g);
        double x;
        double y;
        double px = posUserToDev(position);

        _drawTick(g, px, 8);
        
        switch (_side)
        {
            case LEFT:
                // For LEFT the label is right-aligned against the 8-pixel tick with a 2-pixel gap.
                // The y value is flipped because device y grows downward.
                x = _bounds.width    - 8 - 2 - lbounds.getWidth();
                y = _bounds.height   - px    - 2;
                break;

            case TOP:
                x = px                  + 2;
                y = _bounds.height - 8;
                break;

            case RIGHT:
                x = 8 + 2;
                y = _bounds.height   - px    - 2;
                break;

            case BOTTOM:
                x = px + 2;
                // For BOTTOM the label baseline sits below the tick: the text height plus a
                // further 8 pixels.
                y = lbounds.getHeight() + 6 + 2;
                break;

            default:
                throw new IllegalArgumentException("_size is invalid");
        }
        
        g.drawString(label, (int)x, (int)y);
    }
    

    protected void paintMidMarker(Graphics g, double position)
    {
        _drawTick(g, posUserToDev(position), 6);
    }

    
    protected void paintMinorMarker(Graphics g, double position)
    {
        _drawTick(g, posUserToDev(position), 4);
    }


    protected Color gridlineColor(Color color)
    {
        // The gridline colour keeps the hue, cuts saturation to a quarter and fixes brightness at
        // 0.8, giving a pale tint of the given colour.
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), 
                                     null);
        
        hsb[1] = hsb[1] / 4;
        hsb[2] = 0.8f;
        
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }
    

    protected void paintGridline(Graphics g, double position)
    {
        double x1;
        double x2;
        double y1;
        double y2;
        double px = posUserToDev(position);
        
        switch (_side)
        {
            case LEFT:
            case RIGHT:
                x1 = 0;
                x2 = _bounds.width;
                // Vertical scales draw horizontal gridlines across the full width, using the same
                // flipped y as the ticks.
                y1 = y2 = _bounds.height - px;
                break;
                
            case TOP:
            case BOTTOM:
                x1 = x2 = px;
                y1 = 0;
                y2 = _bounds.height;
                break;
                
            default:
                throw new IllegalArgumentException("Invalid side parameter");
        }
        g.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
    }
    

    
    //////////////////////////////////////////////////////////////////////////
    //
    /// Private methods
    //
    //////////////////////////////////////////////////////////////////////////


    private void _drawTick(Graphics g, double px, int length)
    {
        double x1;
        double x2;
        double y1;
        double y2;
        
        // Ticks start at the edge next to the graph: the right edge for LEFT, the left edge for
        // RIGHT, the bottom for TOP and the top for BOTTOM. Major, mid and minor ticks are 8, 6
        // and 4 pixels long.
        switch (_side)
        {
            case LEFT:
                x2 = _bounds.width;
                x1 = x2 - length;
                y1 = y2 = _bounds.height - px;
                break;
                
            case RIGHT:
                x1 = 0;
                x2 = x1 + length;
                y1 = y2 = _bounds.height - px;
                break;

            case TOP:
                x1 = x2 = px;
                y2 = _bounds.height;
                y1 = y2 - length;
                break;
                
            case BOTTOM:
                x1 = x2 = px;
                y1 = 0;
                y2 = y1 + length;
                break;

            default:
                throw new IllegalArgumentException("invalid _side");
        }
        
        g.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
    }
}
