package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.services.AddWireEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

/**
 * Draws a wire: a press starts it (at the receptacle, label or wire under it), a drag shows where
 * it would run, and a release or press at another connection point ends it there; a release or
 * press elsewhere adds a joint. A double click, or Enter, ends it where it is; Escape drops the
 * last joint (the wire, at its first), Delete the wire.
 */
public class AddWireUIEditorInterpreter extends NoopUIEditorInterpreter {
    private AddWireEditor addWireEditor;
    private Point pressedAt;
    /** How many joints the user has placed. */
    private int joints;

    public AddWireUIEditorInterpreter(AddWireEditor addWireEditor) {
        this.addWireEditor = addWireEditor;
    }

    public void setEditor(Object editor) {
        addWireEditor = (AddWireEditor) editor;
    }

    public void mousePressed(Point point, boolean isRightButton) {
        pressedAt = new Point(point);
        joints++;
        addWireEditor.addJoint(new Point(point), true);
    }

    public void mouseDragged(Point point, boolean isRightButton) {
        addWireEditor.setCurrentJointLocation(new Point(point), true);
    }

    public void mouseMoved(Point point, boolean isRightButton) {
        addWireEditor.setCurrentJointLocation(new Point(point), true);
    }

    public void mouseReleased(Point point, boolean isRightButton) {
        // a release where the press was is a click: the press placed the joint already
        if (pressedAt != null && !pressedAt.equals(point)) {
            joints++;
            addWireEditor.addJoint(new Point(point), true);
        }
        pressedAt = null;
    }

    public void mouseClicked(Point point, boolean isRightButton, int modifiers, int clickCount) {
        if (clickCount == 2)
            addWireEditor.requestToStopEditing();
    }

    public void keyPressed(int keyCode, int modifiers) {
        if (keyCode == KeyEvent.VK_ENTER)
            addWireEditor.requestToStopEditing();
        else if (keyCode == KeyEvent.VK_ESCAPE && joints > 1) {
            joints--;
            addWireEditor.removeLastJoint();
        } else if (keyCode == KeyEvent.VK_ESCAPE)
            addWireEditor.cancelEditing();
        else if (keyCode == KeyEvent.VK_DELETE)
            addWireEditor.cancelEditing();
    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        addWireEditor.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
    }
}
