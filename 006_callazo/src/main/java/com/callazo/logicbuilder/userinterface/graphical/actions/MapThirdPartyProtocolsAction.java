/*
 * Refuses the mapping to third party protocols: when Feature.SupportsPMT reports that it is not
 * supported, a message dialog appears over the parent frame.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Maps the program's points to third party protocols. It needs the licence feature SupportsPMT, which
 * this build never has: the action refuses.
 */
public class MapThirdPartyProtocolsAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;

    public MapThirdPartyProtocolsAction(JFrame parent, LanguageInfo languageInfo) {
        super(languageInfo, "map-third-party-protocols", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void actionPerformed(ActionEvent e) {
        // The "feature-not-licensed" text is filled with the enum constant's name, so the message
        // names the exact feature missing.
        if (!Feature.SupportsPMT.isSupported())
            GenericMessageDialog.displayMessage(parent, languageInfo, languageInfo.getText("feature-not-licensed", Feature.SupportsPMT.name()));
    }
}
