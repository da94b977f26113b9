package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.Point;

/**
 * Turns the user's gestures on the logic page (points of the page) and keys into the work of one
 * editor, and paints the page while that editor works.
 */
public interface UIEditorInterpreter extends Paintable, LogicBlockCanvas.Decorator, InternationalizationObserver {

    /** The interpreter is put aside: another one takes the gestures from now on. */
    void finished();

    /** The editor the gestures go to from now on. */
    void setEditor(Object editor);

    void mouseClicked(Point point, boolean isRightButton, int modifiers, int clickCount);

    void mouseEntered(Point point);

    void mouseExited(Point point);

    void mousePressed(Point point, boolean isRightButton);

    void mouseReleased(Point point, boolean isRightButton);

    void mouseDragged(Point point, boolean isRightButton);

    void mouseMoved(Point point, boolean isRightButton);

    void keyPressed(int keyCode, int modifiers);

    void keyReleased(int keyCode, int modifiers);

    void keyTyped(int keyCode, int modifiers);
}
