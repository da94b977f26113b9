/*
 * Opens the help page addressed "index" in the HTML viewer, over the parent frame. The super call
 * takes the label, mnemonic and accelerator from the language info under the "help-topics" keys.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Shows the contents page of the logic builder's help.
 */
public class HelpAction extends InternationalizedAbstractAction {
    private final JFrame parent;
    private final HTMLViewer htmlViewer;

    public HelpAction(JFrame parent, HTMLViewer htmlViewer, LanguageInfo languageInfo) {
        super(languageInfo, "help-topics", "resources/toolbar/empty.gif", "help-topics-mnemonic", null, "help-topics-accelerator");
        this.parent = parent;
        this.htmlViewer = htmlViewer;
    }

    public void actionPerformed(ActionEvent e) {
        htmlViewer.displayPageUnderPrefixAddress("index", parent);
    }
}
