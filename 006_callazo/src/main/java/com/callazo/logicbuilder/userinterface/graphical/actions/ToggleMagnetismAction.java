/*
 * Check-style action that flips the MagnetismOption and mirrors the option's state in its own
 * selected flag.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;

import java.awt.event.ActionEvent;

/**
 * Turns magnetism on or off: while it is on, moved items land on the grid.
 */
public class ToggleMagnetismAction extends InternationalizedAbstractSynchronizedAction implements EnableDisableLord.Enableable {
    private final MagnetismOption magnetismOption;

    public ToggleMagnetismAction(LanguageInfo languageInfo, MagnetismOption magnetismOption) {
        super(languageInfo, "toggle-magnetism", "resources/toolbar/empty.gif", "toggle-magnetism-mnemonic", null, null);
        this.magnetismOption = magnetismOption;
        // Takes its first checked state from the option, so the menu matches the option before any
        // click.
        setSelected(magnetismOption.isSelected());
    }

    public void actionPerformed(ActionEvent e) {
        magnetismOption.setSelected(!magnetismOption.isSelected());
        // The option is read again after setting it, so the check always shows the option's real
        // state.
        setSelected(magnetismOption.isSelected());
    }
}
