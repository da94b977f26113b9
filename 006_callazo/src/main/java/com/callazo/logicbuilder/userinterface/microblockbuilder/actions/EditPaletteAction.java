/*
 * Action offering palette editing; using it shows a message over the parent frame and changes no
 * palette. Its label and icon come through the superclass constructor under "edit-palette".
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Edits the palettes of the libraries. Their palette.xml is only read (PaletteReader): the action tells the user so.
 */
public class EditPaletteAction extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public EditPaletteAction(JFrame parent, Librarian librarian, LanguageInfo languageInfo, boolean isAdvancedMode) {
        super(languageInfo, "edit-palette", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        // Built like the other builder messages: the "not-in-this-build" language text with this
        // feature's description passed as its argument.
        GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("not-in-this-build", "editing the palettes of the libraries (palette.xml is read, never written)"));
    }
}
