package com.callazo.green.common.foundation.glyph;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * A set of glyphs (a font at one style and size) that text on the logic page is drawn with.
 */
public class GlyphSet {
    private final Font font;

    public GlyphSet(Font font) {
        this.font = font;
    }

    public Font getFont() {
        return font;
    }

    /** @return the name of the font the glyphs are of. */
    public String getName() {
        return font.getName();
    }

    /** @return the style of the glyphs (Font.PLAIN, BOLD, ITALIC or BOLD | ITALIC). */
    public int getStyle() {
        return font.getStyle();
    }

    /** @return the size of the glyphs, in points. */
    public int getSize() {
        return font.getSize();
    }

    /**
     * @return the size the text takes when drawn with these glyphs, rounded up to whole pixels.
     */
    public Dimension getDimension(String text, FontRenderContext fontRenderContext) {
        Rectangle2D bounds = font.getStringBounds(text, fontRenderContext);
        return new Dimension((int) Math.ceil(bounds.getWidth()), (int) Math.ceil(bounds.getHeight()));
    }
}
