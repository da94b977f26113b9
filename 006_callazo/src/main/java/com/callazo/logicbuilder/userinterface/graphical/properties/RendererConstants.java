package com.callazo.logicbuilder.userinterface.graphical.properties;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * How the components of property pages are drawn.
 */
public class RendererConstants {
    private RendererConstants() {
    }

    /**
     * Gives the component the highlight colour, or back the background of the page it is on.
     */
    public static void highlightBackground(JComponent component, boolean isHighlighted, Color highlightColor) {
        component.setBackground(isHighlighted ? highlightColor : null);
    }
}
