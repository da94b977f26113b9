/*
 * Swing action that makes the palette component visible again and has its layout redone.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

/**
 * Shows the palette of microblocks again when it was hidden.
 */
public class ShowPaletteAction extends InternationalizedAbstractAction {
    private final JComponent palette;

    public ShowPaletteAction(LanguageInfo languageInfo, JComponent palette) {
        super(languageInfo, "show-palette", "resources/toolbar/empty.gif", "show-palette-mnemonic", null, null);
        this.palette = palette;
    }

    public void actionPerformed(ActionEvent e) {
        palette.setVisible(true);
        // revalidate is needed so the surrounding layout makes room for the palette that has just
        // been made visible.
        palette.revalidate();
    }
}
