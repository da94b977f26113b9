package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.palette.LogicBuilderPalette;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import java.awt.Component;
import java.awt.Container;

/**
 * The Microblocks menu: the palette's sections and microblocks as menus and items. Choosing one
 * presses its palette button, so that the next press on the page adds it; what the palette
 * withholds stays disabled here too.
 */
public class MicroblockMenuFacility {
    private final InternationalizedMenu menu;

    public MicroblockMenuFacility(InternationalizationLord internationalizationLord) {
        menu = new InternationalizedMenu(internationalizationLord.getCurrentApplicationLanguageInfo(), "microblocks-menu", "microblocks-menu-mnemonic", null);
        internationalizationLord.addInternationalizationObserver(menu, true);
    }

    public JMenu getMenu() {
        return menu;
    }

    /** Fills the menu from the palette, once the libraries are loaded. */
    public void initialize(ControlProgramViewInfoLord controlProgramViewInfoLord, LogicBuilderPalette logicBuilderPalette) {
        menu.removeAll();
        for (int tab = 0; tab < logicBuilderPalette.getTabCount(); tab++) {
            JMenu section = new JMenu(logicBuilderPalette.getTitleAt(tab));
            for (Component component : ((Container) logicBuilderPalette.getComponentAt(tab)).getComponents()) {
                if (!(component instanceof AbstractButton))
                    continue;
                final AbstractButton button = (AbstractButton) component;
                JMenuItem item = new JMenuItem(button.getText());
                item.setName(button.getName());
                item.setToolTipText(button.getToolTipText());
                item.setEnabled(button.isEnabled());
                item.addActionListener(e -> {
                    if (!button.isSelected())
                        button.doClick();
                });
                section.add(item);
            }
            menu.add(section);
        }
    }
}
