/*
 * Check-style action that toggles grid visibility on the LogicBlockCanvas and mirrors the canvas
 * state in its selected flag.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.event.ActionEvent;

/**
 * Shows or hides the grid of the logic page.
 */
public class ToggleGridAction extends InternationalizedAbstractSynchronizedAction implements EnableDisableLord.Enableable {
    private final LogicBlockCanvas logicBlockCanvas;

    public ToggleGridAction(LanguageInfo languageInfo, LogicBlockCanvas logicBlockCanvas) {
        super(languageInfo, "toggle-grid", "resources/toolbar/empty.gif", "toggle-grid-mnemonic", null, null);
        this.logicBlockCanvas = logicBlockCanvas;
        // Starts the check from the canvas, so it is correct even if the grid was hidden before
        // the action was built.
        setSelected(logicBlockCanvas.isGridVisible());
    }

    public void actionPerformed(ActionEvent e) {
        logicBlockCanvas.setGridVisible(!logicBlockCanvas.isGridVisible());
        // Reads the canvas back after the change, so the check follows the canvas rather than a
        // value kept in the action.
        setSelected(logicBlockCanvas.isGridVisible());
    }
}
