package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.services.ReroutingMoveEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * Moves the selection with the mouse (press, drag, release: a drop on other items is refused) or
 * nudges it with Ctrl and the arrow keys (Shift for big steps) until Ctrl is let go; Escape puts
 * it back.
 */
public class MoveUIEditorInterpreter extends NoopUIEditorInterpreter {
    private ReroutingMoveEditor moveEditor;

    public MoveUIEditorInterpreter(ReroutingMoveEditor moveEditor) {
        this.moveEditor = moveEditor;
    }

    public void setEditor(Object editor) {
        moveEditor = (ReroutingMoveEditor) editor;
    }

    public void mousePressed(Point point, boolean isRightButton) {
        moveEditor.setStartingLocation(new Point(point));
    }

    public void mouseDragged(Point point, boolean isRightButton) {
        moveEditor.setWayPoint(new Point(point), false);
    }

    /** Drops the selection there; where it may not land (on other items), it goes back where it was. */
    public void mouseReleased(Point point, boolean isRightButton) {
        moveEditor.setWayPoint(new Point(point), false);
        if (moveEditor.isAtLegalDropPoint())
            moveEditor.setFinalLocation(new Point(point), false);
        else
            moveEditor.cancelEditing();
    }

    public void keyPressed(int keyCode, int modifiers) {
        boolean big = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0 || (modifiers & InputEvent.SHIFT_MASK) != 0;
        switch (keyCode) {
            case KeyEvent.VK_LEFT:
                moveEditor.nudgeHorizontally(true, big, true);
                break;
            case KeyEvent.VK_RIGHT:
                moveEditor.nudgeHorizontally(false, big, true);
                break;
            case KeyEvent.VK_UP:
                moveEditor.nudgeVertically(true, big, true);
                break;
            case KeyEvent.VK_DOWN:
                moveEditor.nudgeVertically(false, big, true);
                break;
            case KeyEvent.VK_ESCAPE:
                moveEditor.cancelEditing();
                break;
        }
    }

    public void keyReleased(int keyCode, int modifiers) {
        if (keyCode == KeyEvent.VK_CONTROL)
            moveEditor.endNudging();
    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        moveEditor.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
    }
}
