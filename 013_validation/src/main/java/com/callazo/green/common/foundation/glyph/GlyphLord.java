package com.callazo.green.common.foundation.glyph;

/**
 * Hands out the glyph sets text is drawn with; programs hand one to what they draw and read
 * (the logic builder's is GlyphLordPlus).
 */
public class GlyphLord {
}
