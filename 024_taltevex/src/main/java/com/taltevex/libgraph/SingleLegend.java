package com.taltevex.libgraph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

/**
 * A simple implementation of a ColoredGraphLegend that uses a box with a fill
 * color and names it.
 */
public class SingleLegend extends ColoredGraphLegend {
    private static final Font LABEL_FONT = GraphScale.LABEL_FONT;
    private static int BOX_SIZE = 16;
    private String _title;
    
    /** default constructor creates a SingleLegend with no title */
    public SingleLegend() {
        _title = "";
    }

    /**
     * Create a SingleLegend with a given title.
     * @param title a String describing the meaning of the Graph marked with 
     * this (SingleLegend) key.
     */
    public SingleLegend(String title) {
        _title = title;
    }
    
    /** get the title of the SingleLegend */
    public String getTitle() {
        return _title;
    }    
    
    /** 
     * set the title of the SingleLegend 
     * @param t a String representing the new title 
     */
    public void setTitle(String t) {
        _title = t;
    }

    /*
     * @see GraphLegend#paintLegend(Graphics)
     */
    public void paintLegend(Graphics g) {
        // The colour box is a square as tall as the legend bounds.
        int size = (int)bounds().getHeight();

        FontMetrics m = g.getFontMetrics(LABEL_FONT);
        Rectangle2D titleBounds = m.getStringBounds(_title, g);
        
        g.setFont(LABEL_FONT);
        // Filled with whatever colour is already set on g. The outline and text are then drawn in
        // black.
        g.fillRect(0, 0, size, size);
        g.setColor(Color.BLACK);
        // The -1 keeps the outline inside the filled square.
        g.drawRect(0, 0, size - 1, size - 1);
        // Text starts 2 px right of the box, roughly centred vertically.
        g.drawString(_title, 
                size + 2, 
                (size/2) + (int)(titleBounds.getHeight()/2));
    }

    /*
     * @see GraphLegend#size(Graphics)
     */
    public Dimension2D size(Graphics g) {
        FontMetrics m = g.getFontMetrics(LABEL_FONT);
        Rectangle2D titleBounds = m.getStringBounds(_title, g);
        
        // Width is the text plus the box plus 6 px padding. Height is at least BOX_SIZE. For
        // example, 40x12 text gives 62x16.
        return new Dimension2DDouble(
                titleBounds.getWidth() + 6 + BOX_SIZE,
                titleBounds.getHeight() < BOX_SIZE ? 
                        BOX_SIZE : titleBounds.getHeight());
    }
}
