package com.taltevex.libgraph;

import java.awt.Graphics;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.EventListener;

import javax.swing.event.EventListenerList;

/**
 * An abstract graph which provides a horizontal and vertical scale as well
 * as an optional legend. Each of these is created once by the corresponding
 * make*() method and then kept for the life of the graph.<p>
 *
 * <b>Axes and coordinates</b><p>
 *
 * In general, the 'x' coordinate refers to the only horizontal scale and
 * the 'y' coordinate refers to the only vertical scale.<p>
 *
 * Unless useScaleSize() is enabled, changing the origin or size of the
 * graph also changes the origin and length of its scales.
 */
public abstract class Graph {
    /**
     * Reports changes to the graph's origin.
     */
    public interface OriginListener extends EventListener {
        /**
         * @param oldXOrigin The graph's previous x origin
         * @param oldYOrigin The graph's previous y origin
         */
        void originMoved(Graph graph, double oldXOrigin, double oldYOrigin);
    }
    
    public void addOriginListener(OriginListener l) {
        // The listener class is looked up by name once and cached in a static field; every add,
        // remove and fire method shares this pattern.
        _listeners.add(originListenerClass == null ? (originListenerClass = classForName("com.taltevex.libgraph.Graph$OriginListener")) : originListenerClass, l);
    }
    public void removeOriginListener(OriginListener l) {
        _listeners.remove(originListenerClass == null ? (originListenerClass = classForName("com.taltevex.libgraph.Graph$OriginListener")) : originListenerClass, l);
    }
    
    /**
     * Reports changes to the graph's size.
     */
    public interface ResizeListener extends EventListener {
        /**
         * @param oldWidth The graph's previous horizontal length
         * @param oldHeight The graph's previous vertical length
         */
        void graphResized(Graph graph, double oldWidth, double oldHeight);
    }
    
    public void addResizeListener(ResizeListener l) {
        _listeners.add(resizeListenerClass == null ? (resizeListenerClass = classForName("com.taltevex.libgraph.Graph$ResizeListener")) : resizeListenerClass, l);
    }
    public void removeResizeListener(ResizeListener l) {
        _listeners.remove(resizeListenerClass == null ? (resizeListenerClass = classForName("com.taltevex.libgraph.Graph$ResizeListener")) : resizeListenerClass, l);
    }
    
    /**
     * Reports areas of the graph which need to be repainted.
     */
    public interface RepaintListener extends EventListener {
        /**
         * @param area The area to repaint
         */
        void repaintDesired(Graph graph, Rectangle2D area);
    }
    
    public void addRepaintListener(RepaintListener l) {
        _listeners.add(repaintListenerClass == null ? (repaintListenerClass = classForName("com.taltevex.libgraph.Graph$RepaintListener")) : repaintListenerClass, l);
    }
    public void removeRepaintListener(RepaintListener l) {
        _listeners.remove(repaintListenerClass == null ? (repaintListenerClass = classForName("com.taltevex.libgraph.Graph$RepaintListener")) : repaintListenerClass, l);
    }
    
    protected void fireOriginMoved(double oldX, double oldY) {
        EventListener[] list = _listeners.getListeners(originListenerClass == null ? (originListenerClass = classForName("com.taltevex.libgraph.Graph$OriginListener")) : originListenerClass);
        
        for (int i=0; i<list.length; i++)
            ((OriginListener) list[i]).originMoved(this, oldX, oldY);
    }
    
    protected void fireResize(double oldWidth, double oldHeight) {
        EventListener[] list = _listeners.getListeners(resizeListenerClass == null ? (resizeListenerClass = classForName("com.taltevex.libgraph.Graph$ResizeListener")) : resizeListenerClass);
        
        for (int i=0; i<list.length; i++)
            ((ResizeListener) list[i]).graphResized(this, oldWidth, oldHeight);
    }
    
    /**
     * Notify observers that the entire graph needs repaint.
     */
    protected void fireRepaint() {
        // Covers the whole graph as (0, 0, width, height) in user units.
        fireRepaint(new Rectangle2D.Double(0, 0, _width, _height));
    }
    
    protected void fireRepaint(Rectangle2D area) {
        EventListener[] list = _listeners.getListeners(repaintListenerClass == null ? (repaintListenerClass = classForName("com.taltevex.libgraph.Graph$RepaintListener")) : repaintListenerClass);

        for (int i=0; i<list.length; i++)
            ((RepaintListener) list[i]).repaintDesired(this, area);
    }
    
    /**
     * Return the graph's horizontal scale, creating a new one if necessary.
     */
    public final synchronized GraphScale getHorizontalScale() {
        // The scale is created on first access only. A null result from makeHorizontalScale() is
        // not stored, so the factory is called again on the next access.
        if (_horizScale == null) {
            _horizScale = makeHorizontalScale();
            
            if (_horizScale != null) {
                // In scale-size mode the graph takes its origin and width from the new scale and
                // then follows the scale's later changes. Otherwise the scale is made to fit the
                // graph.
                if (_useScaleSize) {
                    setOrigin(_horizScale.getOrigin(), getYOrigin());
                    setSize(_horizScale.getLength(), getHeight());
                    _horizScale.addOriginListener(new GraphScale.OriginListener() {
                        public void originMoved(GraphScale s) {
                            setOrigin(s.getOrigin(), _yOrigin);
                        }
                    });
                    _horizScale.addResizeListener(new GraphScale.ResizeListener() {
                        public void scaleResized(GraphScale s, double oldLength) {
                            setSize(s.getLength(), _height);
                        }
                    });
                } else {
                    _horizScale.setOrigin(getXOrigin());
                    _horizScale.setLength(getWidth());
                }
            }
        }
        
        return _horizScale;
    }
    
    /**
     * Return the graph's vertical scale, creating a new one if necessary.
     */
    public final synchronized GraphScale getVerticalScale() {
        // Same as getHorizontalScale(), but for the y axis and the height.
        if (_vertScale == null) {
            _vertScale = makeVerticalScale();
            
            if (_vertScale != null) {
                if (_useScaleSize) {
                    setOrigin(getXOrigin(), _vertScale.getOrigin());
                    setSize(getWidth(), _vertScale.getLength());
                    _vertScale.addOriginListener(new GraphScale.OriginListener() {
                        public void originMoved(GraphScale s) {
                            setOrigin(_xOrigin, s.getOrigin());
                        }
                    });
                    _vertScale.addResizeListener(new GraphScale.ResizeListener() {
                        public void scaleResized(GraphScale s, double oldLength) {
                            setSize(_width, s.getLength());
                        }
                    });
                } else {
                    _vertScale.setOrigin(getYOrigin());
                    _vertScale.setLength(getHeight());
                }
            }
        }
        
        return _vertScale;
    }
    
    /**
     * Return the graph's legend, creating a new one if necessary.
     */
    public final synchronized GraphLegend getLegend() {
        if (_legend == null)
            _legend = makeLegend();
        return _legend;
    }
    
    /**
     * Called to create the graph's horizontal scale.
     */
    protected abstract GraphScale makeHorizontalScale();
    
    /**
     * Called to create the graph's vertical scale.
     */
    protected abstract GraphScale makeVerticalScale();
    
    /**
     * Called to create the graph's legend.
     */
    protected abstract GraphLegend makeLegend();
    
    /**
     * When the scales are used to resize or change the graph (e.g. from
     * attaching to containers or auto-zooming), it is useful to have the
     * scales define the bounds of the graph, rather than vice versa. This
     * method causes the graph's origins and sizes to be treated as proxies
     * of the corresponding scales.
     */
    public void useScaleSize(boolean useScaleSize) {
        _useScaleSize = useScaleSize;
    }
    
    public final double getXOrigin() { return _xOrigin; }
    public final double getYOrigin() { return _yOrigin; }
    public final double getWidth() { return _width; }
    public final double getHeight() { return _height; }
    
    public void setOrigin(double x, double y) {
        double oldX, oldY;

        // The new origin is swapped in under the lock, while listeners are called outside it so
        // they may call back into the graph without holding it.
        synchronized (this) {
            oldX = _xOrigin;
            oldY = _yOrigin;
            _xOrigin = x;
            _yOrigin = y;
        }
        
        // Nothing is fired when the origin does not change, which also stops the feedback loop
        // with the scale listeners in scale-size mode.
        if ((oldX != _xOrigin) || (oldY != _yOrigin)) {
            boolean xChanged = false, yChanged = false;
        
            // Scales are updated through the internal setter so that they fire their own events
            // only after the graph's listeners have been told.
            if (!_useScaleSize) {
                if (getHorizontalScale() != null && _horizScale.getOrigin() != x) {
                    _horizScale._internalSetOrigin(x);
                    xChanged = true;
                }
            
                if (getVerticalScale() != null && _vertScale.getOrigin() != y) {
                    _vertScale._internalSetOrigin(y);
                    yChanged = true;
                }
            }
            
            fireOriginMoved(oldX, oldY);
            
            if (xChanged)
                _horizScale.fireOriginMoved();
            if (yChanged)
                _vertScale.fireOriginMoved();
        }
    }
    
    public void setSize(double width, double height) {
        double oldWidth, oldHeight;
        
        synchronized (this) {
            oldWidth = _width;
            oldHeight = _height;
            _width = width;
            _height = height;
        }
        
        // Same ordering as setOrigin(): graph listeners first, then the scales that actually
        // changed.
        if (oldWidth != width || oldHeight != height) {
            boolean hChanged = false, vChanged = false;
            
            if (!_useScaleSize) {
                if (getHorizontalScale() != null && _horizScale.getLength() != width) {
                    _horizScale._internalSetLength(width);
                    hChanged = true;
                }
            
                if (getVerticalScale() != null && _vertScale.getLength() != height) {
                    _vertScale._internalSetLength(height);
                    vChanged = true;
                }
            }
            
            fireResize(oldWidth, oldHeight);
            
            if (hChanged)
                _horizScale.fireResize();
            if (vChanged)
                _vertScale.fireResize();
        }
    }
    
    /**
     * Paint this graph using the graphics context g. The bounds of the graph
     * are specified by 'bounds'.
     *
     * @param g The graphics context to draw into
     * @param bounds The area of 'g' to paint into; its width and height
     * become the result of bounds()
     */
    public void paint(Graphics g, Rectangle2D bounds) {
        synchronized (this) {
            // Records the painted size so the coordinate helpers use it while paintGraph() runs.
            // The lock keeps concurrent paints from mixing sizes.
            _bounds.setSize(bounds.getWidth(), bounds.getHeight());
            // The child context is translated to the bounds origin and clipped to its size, with
            // each coordinate cut down to an int.
            Graphics child = g.create((int) bounds.getX(), (int) bounds.getY(), (int) bounds.getWidth(), (int) bounds.getHeight());
            try {
                paintGraph(child);
            } finally {
                child.dispose();
            }
        }
    }
    
    /**
     * Paint the graph portion of this object. The Graphics passed in has
     * been created from the one given to paint(), translated to the origin
     * of the painted area and clipped to its size, and this graph's bounds
     * have been set to that size.
     *
     * @param g The graphics context to draw into
     */
    protected abstract void paintGraph(Graphics g);
    
    /**
     * The current bounds of the graph, as determined by the last call to
     * paint. The returned <code>Dimension2D</code> will not change
     * while paintGraph() is invoked (since it is from the same
     * <code>paint()</code> call), though its size will most likely change
     * without notice.
     */
    protected final Dimension2D bounds() {
        return _bounds;
    }
    
    /**
     * Translate the user coordinates <code>user</code> within the current
     * graph bounds into those of the device space which spans from 0 to the
     * <code>width</code> of the Dimension.
     *
     * @param devSize A Dimension2D implementation specifying the device space
     * @param user A point in user space
     */
    public final double xUserToDev(Dimension2D devSize, double user) {
        // Maps the origin to device 0 and origin plus width to the device width. For example, with
        // origin 10, width 20 and a device 200 wide, user 15 maps to 50. A width of zero divides
        // by zero.
        return (user - _xOrigin) * devSize.getWidth() / _width;
    }
    
    public final double yUserToDev(Dimension2D devSize, double user) {
        // The y axis is flipped so larger user values appear higher. For example, with origin 0,
        // height 10 and a device 100 high, user 2 maps to 80.
        return devSize.getHeight() - (user - _yOrigin) * devSize.getHeight() / _height;
    }
    
    public final double xDevToUser(Dimension2D devSize, double dev) {
        return (dev * _width / devSize.getWidth()) + _xOrigin;
    }
    
    public final double yDevToUser(Dimension2D devSize, double dev) {
        // Inverse of yUserToDev(), so device 80 maps back to user 2 in the same example.
        return (((devSize.getHeight() - dev) * _height)/devSize.getHeight())
               + _yOrigin;
    }

    protected final double xUserToDev(double user) {
        return xUserToDev(_bounds, user);
    }
    protected final double yUserToDev(double user) {
        return yUserToDev(_bounds, user);
    }
    protected final double xDevToUser(double dev) {
        return xDevToUser(_bounds, dev);
    }
    protected final double yDevToUser(double dev) {
        return yDevToUser(_bounds, dev);
    }
    
    /**
     * Translate the width 'user' within the current graph bounds into the
     * corresponding length in the device space which spans the specified
     * <code>width</code> of the Dimension.
     *
     * @param devSize A Dimension2D implementation specifying the device space
     * @param user A length in user space
     */
    public final double widthUserToDev(Dimension2D devSize, double user) {
        // A length scales without the origin offset. For example, 5 user units over width 20 on a
        // device 200 wide gives 50 pixels.
        return user * devSize.getWidth() / _width;
    }
    
    public final double heightUserToDev(Dimension2D devSize, double user) {
        return user * devSize.getHeight() / _height;
    }
    
    public final double widthDevToUser(Dimension2D devSize, double dev) {
        return dev * _width / devSize.getWidth();
    }
    
    public final double heightDevToUser(Dimension2D devSize, double dev) {
        return dev * _height / devSize.getHeight();
    }
    
    protected final double widthUserToDev(double user) {
        return widthUserToDev(_bounds, user);
    }
    
    protected final double heightUserToDev(double user) {
        return heightUserToDev(_bounds, user);
    }
    
    protected final double widthDevToUser(double dev) {
        return widthDevToUser(_bounds, dev);
    }
    
    protected final double heightDevToUser(double dev) {
        return heightDevToUser(_bounds, dev);
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing listener class is reported as an error chained to its cause instead of a
            // checked exception.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    private double _xOrigin = 0, _yOrigin = 0, _width = 0, _height = 0;
    private GraphScale _horizScale, _vertScale;
    private GraphLegend _legend;
    private boolean _useScaleSize = false;

    static Class originListenerClass;
    static Class resizeListenerClass;
    static Class repaintListenerClass;
    private EventListenerList _listeners = new EventListenerList();

    private Dimension2DDouble _bounds = new Dimension2DDouble();
}
