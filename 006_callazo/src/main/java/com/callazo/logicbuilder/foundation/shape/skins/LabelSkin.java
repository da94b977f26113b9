package com.callazo.logicbuilder.foundation.shape.skins;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.links.Label;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * How labels are drawn.
 */
public interface LabelSkin {

    /**
     * @return the size in pixels of the receptacle drawn at a label's connection end.
     */
    int getReceptacleSize();

    void paint(Graphics2D graphics, Label label, GlyphSet glyphSet, Color color);

    void highlight(Graphics2D graphics, Label label, Color color);

    void strongerHighlight(Graphics2D graphics, Label label, Color color);
}
