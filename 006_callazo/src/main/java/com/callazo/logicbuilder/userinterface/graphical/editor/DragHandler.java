package com.callazo.logicbuilder.userinterface.graphical.editor;

import java.awt.Point;

/**
 * Decides what a drag of the mouse on the logic page does.
 */
public interface DragHandler {

    void mouseDragged(Point point, boolean isRightButton);
}
