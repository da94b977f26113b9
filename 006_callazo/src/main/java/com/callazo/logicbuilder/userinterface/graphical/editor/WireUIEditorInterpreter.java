package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.services.WireEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

/**
 * Reshapes a wire: a segment dragged moves across its direction; a double click on a segment puts
 * a joint there, on a joint takes it out (when it can go). A press off the wire, Enter or Escape
 * ends the editing, as one change.
 */
public class WireUIEditorInterpreter extends NoopUIEditorInterpreter {
    private WireEditor wireEditor;

    public WireUIEditorInterpreter(WireEditor wireEditor) {
        this.wireEditor = wireEditor;
    }

    public void setEditor(Object editor) {
        wireEditor = (WireEditor) editor;
    }

    public void mousePressed(Point point, boolean isRightButton) {
        if (!wireEditor.startSegmentMove(point) && !wireEditor.isOnJoint(point))
            wireEditor.endEdit();
    }

    public void mouseDragged(Point point, boolean isRightButton) {
        wireEditor.moveTo(point);
    }

    public void mouseReleased(Point point, boolean isRightButton) {
        wireEditor.endMove(point);
    }

    public void mouseClicked(Point point, boolean isRightButton, int modifiers, int clickCount) {
        if (clickCount != 2)
            return;
        if (wireEditor.isOnJoint(point)) {
            if (wireEditor.isRemovable(point))
                wireEditor.removeJoint(point);
        } else {
            wireEditor.addJoint(point);
        }
    }

    public void keyPressed(int keyCode, int modifiers) {
        if (keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_ESCAPE)
            wireEditor.endEdit();
    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        wireEditor.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
    }
}
