package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.interfaces.Paintable;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Reshapes a copy of a wire while the user drags a part of it, and gives the wire that shape on
 * save.
 */
public interface WireShapeEditor extends Paintable {

    /** Moves the dragged part by the offset from where the drag began. */
    void move(Point offset);

    /** Gives the wire the shape of the copy. */
    void save();

    /** The area the copy now covers. */
    Rectangle getBounds();
}
