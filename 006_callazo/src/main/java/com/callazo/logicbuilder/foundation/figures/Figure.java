package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;

/**
 * A drawing on the logic page (text, line, box) that is not part of the logic.
 */
public interface Figure extends Boundable, Paintable, ReferenceNameable, Definitionable, Selectable {

    String getReferenceName();

    /**
     * Paints the figure for printing.
     */
    void print(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier);

    /**
     * The figure joins a program: the resources it shows (an image, say) are added to the
     * program's.
     */
    void addResources(ResourceDirector resourceDirector);

    /**
     * The figure leaves a program: the resources it showed are released from the program's.
     */
    void removeResources(ResourceDirector resourceDirector);
}
