package com.callazo.green.common.ui.languages;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The panel a new language resource is entered in: here only what other dialogs share of it.
 */
public class AddResourcePanel {

    /** @return a panel with the header above the component, both at the left. */
    public static JComponent getComponentWithHeaderPanel(JComponent component, String header) {
        JPanel panel = new JPanel(new BorderLayout(0, 2));
        panel.add(new JLabel(header), BorderLayout.NORTH);
        panel.add(component, BorderLayout.CENTER);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }
}
