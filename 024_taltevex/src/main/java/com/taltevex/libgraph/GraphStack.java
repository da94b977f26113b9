package com.taltevex.libgraph;

import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A composite Graph displaying a stack of Graphs on top of each other.
 */
public class GraphStack extends Graph {
	/** constant for a GraphStack that forces all Graphs to the same origin and size */
    public static final int FORCE_SAME = 0;
    /** constant for a GraphStack that does not scale Graphs of different sizes */
    public static final int DONT_SCALE = 1;
    /** constant for a GraphStack that scales Graphs so that they all fit */
    public static final int SCALE_TO_FIT = 2;

    /**
     * Child graphs in the order they were added, which is also the paint order, so later graphs
     * draw over earlier ones. Guarded by this object's lock.
     */
    private ArrayList _graphs;
    
    /**
     * Both axes default to SCALE_TO_FIT. Each setter accepts only the three policy constants.
     */
    private int _hScalePolicy = SCALE_TO_FIT;
    private int _vScalePolicy = SCALE_TO_FIT;
    private OriginListener _ol;
    private ResizeListener _sl;
    private RepaintListener _pl;
    
    private GraphScaleStack _horizScales;
    private GraphScaleStack _vertScales;
    private GraphLegendStack _legends;
    
    /**
     * Re-entry guard. _checkSizes calls setOrigin/setSize on children and on this stack, which
     * fire the resize listener and this class's setSize override. Both lead back into _checkSizes,
     * which returns at once while this flag is set.
     */
    private boolean _adjustingSize = false;

    /** Construct an empty GraphStack. */
    public GraphStack() {
        _graphs = new ArrayList();
        _ol = new OriginListener() {
            //just repaint the whole graph when the origin changes
            public void originMoved(Graph g, double oldX, double oldY) {
                fireRepaint();
            }
        };
        _sl = new ResizeListener() {
            public void graphResized(Graph g, double oldW, double oldH) {
                // Any child resize triggers reconciliation of all sizes, with that child as the
                // reference.
                _checkSizes(g);
            }
        };
        _pl = new RepaintListener() {
            public void repaintDesired(Graph g, Rectangle2D area) {
                //scale the child's repaint area to this stack's size
                Rectangle2D.Double myArea = new Rectangle2D.Double(
                		area.getX(), area.getY(), area.getWidth(),
                		area.getHeight());
                
                // Maps child coordinates to stack coordinates. For example, with a 400-wide stack
                // and a 200-wide child, wf is 2, so a child area at x=10, width=20 becomes x=20,
                // width=40.
                if (_hScalePolicy == SCALE_TO_FIT) {
                    double wf = getWidth()/g.getWidth();
                    myArea.x *= wf;
                    myArea.width *= wf;
                }
                
                // Same mapping on the vertical axis. Under other policies the child's coordinates
                // pass through unchanged.
                if (_vScalePolicy == SCALE_TO_FIT) {
                    double hf = getHeight()/g.getHeight();
                    myArea.y *= hf;
                    myArea.height *= hf;
                }
                
                fireRepaint(myArea);
            }
        };
        
        _horizScales = new GraphScaleStack();
        _vertScales = new GraphScaleStack();
        _legends = new GraphLegendStack();
    }
    
    /** 
     * Add a Graph to this GraphStack.
     */
    public void add(Graph g) {
        g.addOriginListener(_ol);
        g.addResizeListener(_sl);
        g.addRepaintListener(_pl);
        
        // The graph list and the scale and legend stacks are changed together under the lock that
        // paintGraph and _checkSizes also take, so painting never sees them half-updated.
        synchronized (this) {
            _graphs.add(g);

            if (g.getHorizontalScale() != null)
                _horizScales.add(g.getHorizontalScale()); 
            if (g.getVerticalScale() != null)
                _vertScales.add(g.getVerticalScale());
            if (g.getLegend() != null)
                _legends.add(g.getLegend());
        }

        // A new child may differ in size from the stack, so sizes are reconciled with it as the
        // reference.
        _checkSizes(g);

        fireRepaint();
    }
    
    /** 
     * Remove a Graph from this GraphStack.
     */
    public void remove(Graph g) {
        g.removeOriginListener(_ol);
        g.removeResizeListener(_sl);
        g.removeRepaintListener(_pl);
        
        synchronized (this) {
            _graphs.remove(g);

            if (g.getHorizontalScale() != null)
                _horizScales.remove(g.getHorizontalScale());
            if (g.getVerticalScale() != null)
                _vertScales.remove(g.getVerticalScale());
            if (g.getLegend() != null)
                _legends.remove(g.getLegend());
        }
        
        fireRepaint();
    }
    
    /**
     * Remove all of the Graphs from the stack.
     */
    public void removeAll() {
        Object[] graphs;

        // The list is copied and cleared under the lock. Listener removal then runs on the copy
        // without holding the lock.
        synchronized (this) {
            graphs = _graphs.toArray();
            _graphs.clear();

            _horizScales.removeAll();
            _vertScales.removeAll();
            for (int i=0; i<graphs.length; i++)
                if (((Graph)graphs[i]).getLegend() != null)
                    _legends.remove(((Graph)graphs[i]).getLegend());
        }

        for (int i=0; i<graphs.length; i++) {
            ((Graph)graphs[i]).removeOriginListener(_ol);
            ((Graph)graphs[i]).removeResizeListener(_sl);
            ((Graph)graphs[i]).removeRepaintListener(_pl);
        }

        fireRepaint();
    }
    
    /** 
     * Return a list of the Graphs in this GraphStack in the order they were
     * added to the GraphStack.
     */
    public List getGraphs() {
        // Read-only view of the live list, so it reflects later add/remove calls. It is not a
        // snapshot.
        return Collections.unmodifiableList(_graphs);
    }
    
    /**
     * Set the horizontal scale policy.  This determines whether Graphs with
     * different scales are still forced to fill the same area.
     * @param scalePolicy A {@link GraphStack#FORCE_SAME}, {@link 
     * GraphStack#SCALE_TO_FIT}, or {@link GraphStack#DONT_SCALE} flag.
     */
    public void setHorizontalScalePolicy(int scalePolicy) {
        // Unknown values throw before any state changes, so the previous policy stays in effect.
        switch (scalePolicy) {
            case FORCE_SAME:
            case DONT_SCALE:
            case SCALE_TO_FIT:
                _horizScales.setScalePolicy(scalePolicy);
                _hScalePolicy = scalePolicy;
                _checkSizes(this);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid scale policy");
        }
    }
    
    /**
     * Set the vertical scale policy.  This determines whether Graphs with
     * different scales are still forced to fill the same area.
     * @param scalePolicy A {@link GraphStack#FORCE_SAME}, {@link 
     * GraphStack#SCALE_TO_FIT}, or {@link GraphStack#DONT_SCALE} flag.
     */
    public void setVerticalScalePolicy(int scalePolicy) {
        switch (scalePolicy) {
            case FORCE_SAME:
            case DONT_SCALE:
            case SCALE_TO_FIT:
                _vertScales.setScalePolicy(scalePolicy);
                _vScalePolicy = scalePolicy;
                _checkSizes(this);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid scale policy");
        }
    }
    
    /**
     * Get the horizontal scale policy.
     * @see GraphStack#setHorizontalScalePolicy
     */
    public int getHorizontalScalePolicy() {
        return _hScalePolicy;
    }
    
    /**
     * Get the vertical scale policy.
     * @see GraphStack#setVerticalScalePolicy
     */
    public int getVerticalScalePolicy() {
        return _vScalePolicy;
    }
    
    // @see Graph#setSize(double, double)
    public void setSize(double width, double height) {
        // Stores the new size first, then reconciles the children against it.
        super.setSize(width, height);
        _checkSizes(this);
    }
     
    // @see Graph#makeHorizontalScale
    protected GraphScale makeHorizontalScale() {
        // The stack's horizontal scale is the aggregate of its children's scales rather than a
        // scale of its own.
        return _horizScales;
    }
    
    // @see Graph#makeVerticalScale
    protected GraphScale makeVerticalScale() {
        return _vertScales;
    }
    
    // @see Graph#makeLegend
    protected GraphLegend makeLegend() {
        return _legends;
    }
    
    // @see Graph#paintGraph(Graphics)
    protected void paintGraph(Graphics g) {
        synchronized (this) {
            // Every child is painted into the full area of the stack, with the origin at 0,0.
            Rectangle2D.Double bounds = new Rectangle2D.Double(
                    0, 0, bounds().getWidth(), bounds().getHeight());
            //paint Graphs in the order they were added to the stack
            for (Iterator i = _graphs.iterator(); i.hasNext(); ) {
                Graph graph = (Graph)i.next();
                graph.paint(g, bounds);
            }
        }
    }
    
    /**
     * Reconciles sizes using src's origin and size as the reference. FORCE_SAME copies them onto
     * every child. The other policies leave children alone and grow the stack to the largest
     * child. The result is then applied to the stack itself.
     */
    private void _checkSizes(Graph src) {
        synchronized (this) {
            if (_adjustingSize)
                return;
    
            double x = src.getXOrigin(), y = src.getYOrigin();
            double w = src.getWidth(), h = src.getHeight();
            
            // Does nothing when src already matches the stack's size, unless src is the stack
            // itself.
            if (src == this || w != getWidth() || h != getHeight()) {
                try {
                    Iterator i = _graphs.iterator();
                    // The flag is set inside try so the finally always clears it, even if a
                    // child's setter throws.
                    _adjustingSize = true;

                    while (i.hasNext()) {
                        Graph g = (Graph)i.next();
                        
                        double gx = g.getXOrigin(), gy = g.getYOrigin();
                        double gw = g.getWidth(), gh = g.getHeight();
                        
                        switch (_hScalePolicy) {
                            case FORCE_SAME:
                                gx = x; gw = w;
                                break;
                            case DONT_SCALE:
                            case SCALE_TO_FIT:
                                // The child keeps its width here, but w grows to the widest child.
                                // For example, with a 300-wide source and a 500-wide child, the
                                // stack becomes 500 wide.
                                if (g.getWidth() > w) {
                                    w = g.getWidth();
                                }
                                break;
                        }

                        switch (_vScalePolicy) {
                            case FORCE_SAME:
                                gy = y; gh = h;
                                break;
                            case DONT_SCALE:
                            case SCALE_TO_FIT:
                                if (g.getHeight() > h) {
                                    h = g.getHeight();
                                }
                                break;
                        }

                        if (gx != g.getXOrigin() || gy != g.getYOrigin()) {
                            g.setOrigin(gx, gy);
                        }
    
                        // Compares against the child's current size.
                        if (gw != g.getWidth() || gh != g.getHeight()) {
                            g.setSize(gw, gh);
                        }
                    }

                    // These calls re-enter _checkSizes through the setSize override, and the flag
                    // makes that call return immediately.
                    setOrigin(x, y);
                    setSize(w, h);
                } finally {
                    _adjustingSize = false;
                }
            }
        }
    }
}
