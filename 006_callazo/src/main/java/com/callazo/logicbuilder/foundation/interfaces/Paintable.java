package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;

/**
 * Something that paints itself on the logic page.
 */
public interface Paintable {

    /**
     * Paints the parts that lie in the dirty region, with the values of the value set.
     */
    void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier);
}
