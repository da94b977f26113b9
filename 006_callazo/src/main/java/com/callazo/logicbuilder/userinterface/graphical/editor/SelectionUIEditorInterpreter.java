package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.services.SelectionEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Selects what the user presses on: the item alone, or (with Ctrl) added to the selection. A drag
 * that starts on the selection is the master interpreter's to turn into a move.
 */
public class SelectionUIEditorInterpreter extends NoopUIEditorInterpreter {
    /** How far (in pixels of the page) from a wire a press still selects it. */
    private static final double REACH = 4;

    private SelectionEditor selectionEditor;
    private final KeyStateManager keyStateManager;
    private boolean selectionMadeOnLastMousePress;

    public SelectionUIEditorInterpreter(SelectionEditor selectionEditor, KeyStateManager keyStateManager) {
        this.selectionEditor = selectionEditor;
        this.keyStateManager = keyStateManager;
    }

    public void setEditor(Object editor) {
        selectionEditor = (SelectionEditor) editor;
    }

    public void mousePressed(Point point, boolean isRightButton) {
        boolean addToSelection = !isRightButton && keyStateManager != null && keyStateManager.isControlKeyPressed();
        selectionMadeOnLastMousePress = selectionEditor.selectAt(point, REACH, addToSelection);
    }

    /** True when the last press left an item under it selected (so a drag from there moves the selection). */
    public boolean wasSelectionMadeOnLastMousePress() {
        return selectionMadeOnLastMousePress;
    }

    /** True when a selected item lies within the margin of the point. */
    public boolean isOnSelectedItem(Point point, double marginOfError) {
        return selectionEditor.isOnSelectedItem(point, marginOfError);
    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        selectionEditor.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
    }
}
