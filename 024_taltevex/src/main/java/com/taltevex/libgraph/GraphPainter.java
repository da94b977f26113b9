/*
 * Computes a layout for a graph inside a given rectangle and paints it. Space is split among a
 * title row on top, a vertical scale on the left, a horizontal scale along the bottom, a legend on
 * the right and the plot area in the middle. The graph, its two scales and its legend are taken
 * from the graph when it is set. The draw flags change what paint renders on its next call.
 */
package com.taltevex.libgraph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

/** Lays out and paints a graph together with its title, scales and
    legend within given bounds of a larger graphical context.
*/
public class GraphPainter
{
    /**
     * Used both to measure the title in _getTitleBounds and to draw it, so the measured width
     * matches the drawn text when the title is centred.
     */
    public static final Font CAPTION_FONT = new Font("sans-serif",
                                                     Font.BOLD, 14);


    private String      _title;
    private Graph       _graph;
    private GraphScale  _horizScale;
    private GraphScale  _vertScale;
    private GraphLegend _legend;

    private boolean _drawHorizGridlines = true;
    private boolean _drawVertGridlines = true;
    private boolean _drawLegend = true;

    /**
     * Gap in pixels left beside the legend. It is also added above the title when the title row's
     * height is computed.
     */
    private static final int LEGEND_BORDER = 6;

    public GraphPainter()
    {
    }


    public GraphPainter(Graph graph)
    {
        this();
        setGraph(graph);
    }

    /**
     * Keeps the scale and legend references returned at this call. Paint uses these cached
     * references.
     */
    public void setGraph(Graph graph)
    {
        _graph = graph;
        _horizScale = _graph.getHorizontalScale();
        _vertScale = _graph.getVerticalScale();
        _legend = _graph.getLegend();
    }


    public Graph getGraph()
    {
        return _graph;
    }


    public void setTitle(String title)
    {
        this._title = title;
    }


    public String getTitle()
    {
        return _title;
    }


    public GraphScale getHorizontalScale()
    {
        return _horizScale;
    }


    public GraphScale getVerticalScale()
    {
        return _vertScale;
    }


    public GraphLegend getLegend()
    {
        return _legend;
    }
        

    public void paint(Graphics g, Rectangle bounds)
    {
        //
        // Determine the sizes we'll need to work with.
        //
        Dimension2D  legendSize = (_legend != null)? _legend.size(g) : null;
        Rectangle2D titleBounds = _getTitleBounds(bounds, g); 
        
        // A title 16 pixels tall gives 16 + 6 + 8 = 30 rows. A null title gives no title row.
        int titleHeight = (titleBounds != null)
            ? (int)titleBounds.getHeight() + LEGEND_BORDER + 8  // 6 + title + 8
            : 0;

        //
        // Use the requested size of the axes scales.
        //
        int vscaleSize = (_vertScale != null)? _vertScale.minWidth(g) + 1 + 1 : 0;
        int hscaleSize = (_horizScale != null)? _horizScale.minHeight(g) + 1 + 1 : 0;
        // Space is reserved whenever a legend exists, even if setDrawLegend(false) turned its
        // drawing off.
        int legendSize_X = (_legend != null)? (int)legendSize.getWidth() + LEGEND_BORDER : 0;
        
        //
        // Determine the region we're going to plant the graph in.
        //
        
        int graphWidth = bounds.width - vscaleSize - legendSize_X - 2;
        // Example: bounds of 400x300, scale widths of 32 and 22, a legend slot of 66 and a title
        // of 30 give a graph region of 400-32-66-2 = 300 by 300-22-30-1 = 247.
        int graphHeight = bounds.height - hscaleSize - titleHeight - 1;
        
        // The plot is inset by one more pixel on each side, so the frame drawn later fits around
        // it inside the graph region.
        Rectangle graphBounds =
            new Rectangle(bounds.x + vscaleSize + 1, bounds.y + titleHeight + 1,
                          graphWidth-2, graphHeight-2);
        
        // Starts directly under the graph region and uses the rest of the height. With the example
        // numbers it starts at y + 278 and is 22 high, so it ends at the bottom of bounds.
        Rectangle hScaleBounds = 
            new Rectangle(bounds.x + 1 + vscaleSize, 
                          bounds.y + titleHeight + graphHeight + 1,
                          graphWidth - 2,
                          hscaleSize);


        Rectangle vScaleBounds =
            new Rectangle(bounds.x + 2, bounds.y + titleHeight + 1,
                          vscaleSize, graphHeight -2);

        // The legend is right-aligned and vertically centred on the plot. With a plot height of
        // 245 and a legend height of 40, the offset is 122 - 20 = 102 below the plot's top.
        Rectangle legendBounds = 
            (_legend != null)
            ? new Rectangle(bounds.x + bounds.width - (int)legendSize.getWidth(), 
                            bounds.y + titleHeight + 1 + 
                            (int)(((graphHeight - 2)/2) - (legendSize.getHeight()/2.0)),
                            (int)legendSize.getWidth(),
                            (int)legendSize.getHeight())
            : null;
        
        //
        // Paint the graph and axes as desired.
        //
         if (titleBounds != null)
         {
             g.setColor(Color.BLACK);
             g.setFont(CAPTION_FONT);
             // drawString places text by its baseline, so the y value adds the title height to sit
             // the text inside the title row.
             g.drawString(_title,
                          graphBounds.x + (int)(graphBounds.getWidth()/2.0 - titleBounds.getWidth()/2.0), 
                          bounds.y + (int)titleBounds.getHeight() + 4);
         }
        
        g.setColor(Color.BLACK);
        g.drawRect(graphBounds.x-1, graphBounds.y-1, 
                   graphBounds.width+2, graphBounds.height+2);

        // The white fill comes before gridlines and the graph so that both stay visible on top of
        // it.
        g.setColor(Color.WHITE);
        g.fillRect(graphBounds.x, graphBounds.y, 
                   graphBounds.width, graphBounds.height);

        // Gridlines are drawn before the graph so data lines cover them.
        if (_horizScale != null && _drawHorizGridlines)
            _horizScale.paintGridlines(g, graphBounds, GraphScale.BOTTOM);

        if (_vertScale != null && _drawVertGridlines)
            _vertScale.paintGridlines(g, graphBounds, GraphScale.LEFT);
            
        if (_graph != null)
            _graph.paint(g, graphBounds);
            
        if (_horizScale != null)
            _horizScale.paint(g, hScaleBounds, GraphScale.BOTTOM);
            
        if (_vertScale != null)
            _vertScale.paint(g, vScaleBounds, GraphScale.LEFT);
            
        if (_legend != null && _drawLegend)
            _legend.paint(g, legendBounds);
    }


    public void setDrawHorizontalGridlines(boolean draw)
    {
        this._drawHorizGridlines = draw;
    }


    public void setDrawVerticalGridlines(boolean draw)
    {
        this._drawVertGridlines = draw;
    }


    public void setDrawLegend(boolean draw)
    {
        this._drawLegend = draw;
    }


    public boolean getDrawHorizontalGridlines()
    {
        return this._drawHorizGridlines;
    }


    public boolean getDrawVerticalGridlines()
    {
        return this._drawVertGridlines;
    }


    public boolean getDrawLegend()
    {
        return this._drawLegend;
    }



    /**
     * Measures the title with the caption font. It returns null when there is no title, which
     * paint reads as "no title row".
     */
    private Rectangle2D _getTitleBounds(Rectangle bounds, Graphics g)
    {
        if (_title != null)
        {
            FontMetrics metrics = g.getFontMetrics(CAPTION_FONT);
            return metrics.getStringBounds(_title, g);
        }
        else {
            return null;
        }
    }
}
