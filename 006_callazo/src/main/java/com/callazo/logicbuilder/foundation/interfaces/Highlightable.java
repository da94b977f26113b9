package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Something that can be highlighted on the logic page. Unless it draws its own, a highlight is a
 * frame round its bounds in the color.
 */
public interface Highlightable extends Boundable {

    default void highlight(Graphics2D graphics, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier) {
        Rectangle bounds = getBounds();
        graphics.setColor(color);
        graphics.drawRect(bounds.x - 2, bounds.y - 2, bounds.width + 4, bounds.height + 4);
    }

    /** A highlight that stands out more: a thicker frame. */
    default void strongerHighlight(Graphics2D graphics, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier) {
        Stroke stroke = graphics.getStroke();
        graphics.setStroke(new BasicStroke(3));
        highlight(graphics, zoomFactor, color, valueSetIdentifier);
        graphics.setStroke(stroke);
    }
}
