package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.HTMLViewer;

import java.awt.Window;

/**
 * The help pages shown over one window of the program (its frame).
 */
public class FrameParentHTMLViewer extends HTMLViewer {
    private final Window parent;

    public FrameParentHTMLViewer(String prefixAddress, Window parent) {
        super(prefixAddress);
        this.parent = parent;
    }

    public void displayPageUnderPrefixAddress(String page) {
        displayPageUnderPrefixAddress(page, parent);
    }
}
