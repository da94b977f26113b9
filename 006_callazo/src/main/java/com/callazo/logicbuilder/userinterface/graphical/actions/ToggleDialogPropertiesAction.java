/*
 * Check-style action that flips PropertyEditorLord between dialog editing and the side editor, and
 * keeps its own selected state matching the lord.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.userinterface.graphical.PropertyEditorLord;

import java.awt.event.ActionEvent;

/**
 * Switches the editing of properties between a dialog and the small editor beside the page.
 */
public class ToggleDialogPropertiesAction extends InternationalizedAbstractSynchronizedAction {
    private final PropertyEditorLord propertyEditorLord;

    public ToggleDialogPropertiesAction(LanguageInfo languageInfo, PropertyEditorLord propertyEditorLord) {
        super(languageInfo, "toggle-dialog-properties", "resources/toolbar/empty.gif", "toggle-dialog-properties-mnemonic", null, null);
        this.propertyEditorLord = propertyEditorLord;
        // Sets the check from the lord's current mode before any click, so a menu built from this
        // action shows the right state from the start.
        setSelected(propertyEditorLord.isUsingDialogEditing());
    }

    public void actionPerformed(ActionEvent e) {
        propertyEditorLord.setUsingDialogEditing(!propertyEditorLord.isUsingDialogEditing());
        // Reads the mode back after setting it rather than reusing the negated value, so the check
        // shows what the lord actually holds.
        setSelected(propertyEditorLord.isUsingDialogEditing());
    }
}
