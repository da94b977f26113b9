package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * A drawing on the logic page (text, line, box) that is not part of the logic.
 */
public interface Figure extends Boundable, Paintable, ReferenceNameable, Definitionable, Selectable, UserDisplayable {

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

    Color getForeground();

    void setForeground(Color foreground);

    Color getBackground();

    void setBackground(Color background);

    /** @return the pattern the figure's lines are drawn with, or null for none set. */
    StrokePattern getLinePattern();

    void setLinePattern(StrokePattern linePattern);

    /**
     * Sets the pattern the figure's inside is filled with. Figures with no inside to fill (text,
     * images) keep none.
     */
    default void setFillPattern(FillPattern fillPattern) {
    }

    /** Whether the figure's inside is filled; figures with no inside to fill keep none. */
    default void setFilled(boolean filled) {
    }

    /** Moves the figure so that its top left corner is at the location. */
    void setLocation(Point location);

    /**
     * @return a copy of the figure drawn at the scale (0.5 for half the size), at the same
     *         location, for previews; the figure itself is left as it is
     */
    Figure getScaledCopy(float scaleFactor);
}
