package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;

/**
 * A drawing on the logic page (text, line, box) that is not part of the logic.
 */
public interface Figure extends Boundable, Paintable {

    String getReferenceName();

    /**
     * Paints the figure for printing.
     */
    void print(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier);
}
