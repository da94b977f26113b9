/*
 * Builds the Window menu and rebuilds its items from the ControlProgramViewInfoLord each time the
 * menu opens, so no observer of programs being opened or closed is needed. Each item names a
 * program by its file name, or by the "untitled" text when it has no file. The item of the current
 * program is checked, and choosing an item activates its program.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import java.io.File;

/**
 * The Window menu: the open programs, the one shown checked; choosing one shows it.
 */
public class WindowMenuFacility {
    private final InternationalizedMenu menu;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final LanguageInfo languageInfo;

    public WindowMenuFacility(ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramLord controlProgramLord, LanguageInfo languageInfo,
                              InternationalizationLord internationalizationLord) {
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.languageInfo = languageInfo;
        // The menu title follows the application language through the internationalization lord;
        // item texts come from languageInfo at each fill.
        menu = new InternationalizedMenu(languageInfo, "window-menu", "window-menu-mnemonic", null);
        internationalizationLord.addInternationalizationObserver(menu, true);
        menu.addMenuListener(new MenuListener() {
            // Filling on menuSelected, before the popup shows, brings in the programs opened,
            // closed or switched since the last time.
            public void menuSelected(MenuEvent e) {
                fill();
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
    }

    public JMenu getMenu() {
        return menu;
    }

    private void fill() {
        // Clearing first keeps each fill from adding the programs a second time.
        menu.removeAll();
        for (ControlProgramViewInfo controlProgramViewInfo : controlProgramViewInfoLord.getControlProgramViewInfos()) {
            final ControlProgram controlProgram = controlProgramViewInfo.getControlProgram();
            File file = controlProgram.getFile();
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(file == null ? languageInfo.getText("untitled") : file.getName());
            item.setSelected(controlProgram == controlProgramViewInfoLord.getCurrentControlProgram());
            // Choosing the program already shown does nothing, because the lord only activates a
            // program that is not current.
            item.addActionListener(e -> controlProgramViewInfoLord.activateControlProgram(controlProgram));
            menu.add(item);
        }
    }
}
