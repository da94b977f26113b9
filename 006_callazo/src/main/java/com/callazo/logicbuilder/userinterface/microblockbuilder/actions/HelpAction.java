/*
 * A Swing action whose constructor passes its text, mnemonic and accelerator keys to the
 * internationalized base class. Its only work is to ask the shared HTML viewer for the help page
 * named index.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Shows the contents page of the microblock builder's help over its window.
 */
public class HelpAction extends InternationalizedAbstractAction {
    private final FrameParentHTMLViewer frameParentHTMLViewer;

    public HelpAction(JFrame parent, FrameParentHTMLViewer frameParentHTMLViewer, LanguageInfo languageInfo) {
        super(languageInfo, "help-topics", "resources/toolbar/empty.gif", "help-topics-mnemonic", null, "help-topics-accelerator");
        this.frameParentHTMLViewer = frameParentHTMLViewer;
    }

    /**
     * Each trigger asks for the same page, so the result does not depend on which definition is
     * being edited.
     */
    public void actionPerformed(ActionEvent e) {
        frameParentHTMLViewer.displayPageUnderPrefixAddress("index");
    }
}
