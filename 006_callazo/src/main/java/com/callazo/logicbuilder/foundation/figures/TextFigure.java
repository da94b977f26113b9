/*
 * Holds one line of text placed on the logic page, with its colors, glyph set and direction.
 * getBounds measures the text with the glyph set under a fixed render context and swaps width and
 * height for vertical text. paint fills those bounds when the background is not transparent, then
 * draws the text inside them, rotating the graphics for vertical text and restoring the transform
 * afterwards. setSize and getScaledCopy both replace the glyph set with one of the same name and
 * style taken from the shared GlyphLordPlus instance.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

/**
 * One line of text on the logic page, drawn with a glyph set from its origin (the top left
 * corner), left to right ("normal") or turned a quarter to read from the top down ("vertical").
 */
public class TextFigure implements Figure, GlyphSizeDisplayedField.GlyphSizable, GlyphStyleDisplayedField.GlyphSettable {
    /**
     * These are the values of direction. getBounds and paint treat any string other than VERTICAL
     * as normal.
     */
    public static final String NORMAL = "normal";
    public static final String VERTICAL = "vertical";
    /**
     * A render context with the identity transform and neither antialiasing nor fractional
     * metrics, so the bounds do not depend on the graphics being painted on.
     */
    private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, false, false);

    private final Definition definition;
    private String referenceName;
    private final Point origin;
    private String text = "";
    private Color foreground = Color.black;
    private Color background = Color.white;
    private boolean backgroundTransparent = true;
    /**
     * Starts as plain sans-serif at size 12, fetched from the shared GlyphLordPlus instance.
     */
    private GlyphSet glyphSet = GlyphLordPlus.getInstance().getGlyphSet(Font.SANS_SERIF, Font.PLAIN, 12);
    private String direction = NORMAL;
    private StrokePattern linePattern;

    /**
     * @param definition the text figure definition, or null where the library holds none (the
     *                   program is then built and read without the editor)
     */
    public TextFigure(Definition definition, Point origin) {
        this.definition = definition;
        // The origin is copied so the caller's Point and this figure never move each other.
        this.origin = new Point(origin);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isBackgroundTransparent() {
        return backgroundTransparent;
    }

    public void setBackgroundTransparent(boolean backgroundTransparent) {
        this.backgroundTransparent = backgroundTransparent;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public GlyphSet getGlyphSet() {
        return glyphSet;
    }

    public void setGlyphSet(GlyphSet glyphSet) {
        this.glyphSet = glyphSet;
    }

    public Point getLocation() {
        return new Point(origin);
    }

    public void setLocation(Point location) {
        origin.setLocation(location);
    }

    public Rectangle getBounds() {
        // Empty text is measured as one space, so the figure never has empty bounds.
        Dimension size = glyphSet.getDimension(text.isEmpty() ? " " : text, DEFAULT_FRC);
        // Vertical text is turned a quarter, so the measured text width becomes the height of the
        // bounds and the line height becomes their width.
        return VERTICAL.equals(direction) ? new Rectangle(origin.x, origin.y, size.height, size.width)
                : new Rectangle(origin.x, origin.y, size.width, size.height);
    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        Rectangle bounds = getBounds();
        if (!backgroundTransparent) {
            graphics.setColor(background);
            graphics.fill(bounds);
        }
        AffineTransform transform = graphics.getTransform();
        graphics.setColor(foreground);
        graphics.setFont(glyphSet.getFont());
        // The baseline is placed one ascent below the top, so the tops of the glyphs line up with
        // the top of the bounds.
        int ascent = graphics.getFontMetrics().getAscent();
        if (VERTICAL.equals(direction)) {
            // After moving to the right edge and turning a quarter clockwise, a local point (u, v)
            // lands at (x + width - v, y + u). The text therefore runs down the page with glyph
            // tops against the right edge and the baseline one ascent to the left of it.
            graphics.translate(bounds.x + bounds.width, bounds.y);
            graphics.rotate(Math.PI / 2);
            graphics.drawString(text, 0, ascent);
        } else {
            graphics.drawString(text, bounds.x, bounds.y + ascent);
        }
        // Restores only the transform saved before the rotation, so later figures are not drawn
        // turned. The color and font set here stay on the graphics.
        graphics.setTransform(transform);
    }

    public void print(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    /** Text shows no resources of the program. */
    public void addResources(ResourceDirector resourceDirector) {
    }

    public void removeResources(ResourceDirector resourceDirector) {
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public Definition getDefinition() {
        return definition;
    }

    public int getSize() {
        return glyphSet.getSize();
    }

    /** The font and style stay; the glyph set becomes the one of the new size. */
    public void setSize(int size) {
        glyphSet = GlyphLordPlus.getInstance().getGlyphSet(glyphSet.getName(), glyphSet.getStyle(), size);
    }

    public StrokePattern getLinePattern() {
        return linePattern;
    }

    public void setLinePattern(StrokePattern linePattern) {
        this.linePattern = linePattern;
    }

    /** The copy's glyph set is of the same font at the scaled size, at least 1. */
    public Figure getScaledCopy(float scaleFactor) {
        // The constructor copies the origin, so the copy moves independently of this figure. The
        // origin itself is not scaled.
        TextFigure copy = new TextFigure(definition, origin);
        copy.referenceName = referenceName;
        copy.text = text;
        copy.foreground = foreground;
        copy.background = background;
        copy.backgroundTransparent = backgroundTransparent;
        copy.direction = direction;
        copy.linePattern = linePattern;
        // Size 12 at scale 1.5 gives 18. At scale 0.01, round(0.12) = 0, which is raised to 1.
        copy.glyphSet = GlyphLordPlus.getInstance().getGlyphSet(glyphSet.getName(), glyphSet.getStyle(), Math.max(1, Math.round(glyphSet.getSize() * scaleFactor)));
        return copy;
    }

    /** @return the text shown, as the user knows the figure */
    public String getShortDescription(ValueSetIdentifier valueSetIdentifier) {
        return text;
    }

    public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) {
        return referenceName;
    }
}
