package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * The property page's enumeration component: here only what the other components share of it.
 */
public class EnumerationDisplayedFieldUIComponent {

    /** Selects, in every tabbed pane the component is in, the tab that holds it. */
    public static void ensureParentTabPaneIsVisible(JComponent component) {
        Component child = component;
        for (Container parent = component.getParent(); parent != null; child = parent, parent = parent.getParent()) {
            if (parent instanceof JTabbedPane) {
                int index = ((JTabbedPane) parent).indexOfComponent(child);
                if (index >= 0)
                    ((JTabbedPane) parent).setSelectedIndex(index);
            }
        }
    }
}
