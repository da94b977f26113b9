package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.glyph.GlyphSet;

import java.awt.Font;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the glyph sets text on the logic page is drawn with; each font, style and size is
 * made once and shared.
 */
public class GlyphLordPlus extends GlyphLord {
    private static final GlyphLordPlus INSTANCE = new GlyphLordPlus();

    private final Map<String, GlyphSet> glyphSets = new HashMap<String, GlyphSet>();

    private GlyphLordPlus() {
    }

    public static GlyphLordPlus getInstance() {
        return INSTANCE;
    }

    /**
     * @param fontName a font name; a font the system lacks is replaced by its default font.
     * @param style    a java.awt.Font style (plain, bold, italic).
     * @param size     the point size.
     */
    public synchronized GlyphSet getGlyphSet(String fontName, int style, int size) {
        String key = fontName + '/' + style + '/' + size;
        GlyphSet glyphSet = glyphSets.get(key);
        if (glyphSet == null) {
            glyphSet = new GlyphSet(new Font(fontName, style, size));
            glyphSets.put(key, glyphSet);
        }
        return glyphSet;
    }

    /**
     * @return the only sizes the font comes in, or null when it may be drawn at any size. The
     *         glyph sets here are made from the system's scalable fonts, so none is restricted.
     */
    public List<Integer> getRestrictedSizes(String fontName) {
        return null;
    }
}
