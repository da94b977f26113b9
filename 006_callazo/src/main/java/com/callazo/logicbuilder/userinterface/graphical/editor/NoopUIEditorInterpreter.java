/*
 * Interpreter whose every method here has an empty body, so gestures, keys, painting and language
 * changes are all ignored. The editor-specific interpreters extend it and override only the events
 * they handle; anything they leave out stays a no-op.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;

/**
 * The interpreter while no editor works (no program is shown): it does nothing with the gestures
 * and paints nothing; the other interpreters start from it.
 */
public class NoopUIEditorInterpreter implements UIEditorInterpreter {

    /**
     * Holds no resources, so nothing needs releasing when it is put aside.
     */
    public void finished() {
    }

    /**
     * Keeps no editor. Subclasses override this to store and cast their own editor type.
     */
    public void setEditor(Object editor) {
    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
    }

    /**
     * Draws no decoration over the logic block.
     */
    public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo,
                               ValueSetIdentifier valueSetIdentifier) {
    }

    public void mouseClicked(Point point, boolean isRightButton, int modifiers, int clickCount) {
    }

    public void mouseEntered(Point point) {
    }

    public void mouseExited(Point point) {
    }

    public void mousePressed(Point point, boolean isRightButton) {
    }

    public void mouseReleased(Point point, boolean isRightButton) {
    }

    public void mouseDragged(Point point, boolean isRightButton) {
    }

    public void mouseMoved(Point point, boolean isRightButton) {
    }

    public void keyPressed(int keyCode, int modifiers) {
    }

    public void keyReleased(int keyCode, int modifiers) {
    }

    public void keyTyped(int keyCode, int modifiers) {
    }

    /**
     * Holds no translated text, so a language change needs no action.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
    }
}
