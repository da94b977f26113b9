package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JComponent;

/**
 * The microblock builder's compiler tab: here only what its dialogs share of it.
 */
public class CompilerTabPane {

    /** @return a row holding the component at its left, for a column laid out top to bottom. */
    public static JComponent getLeftJustifiedComponent(Component component) {
        Box row = Box.createHorizontalBox();
        row.add(component);
        row.add(Box.createHorizontalGlue());
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        return row;
    }
}
