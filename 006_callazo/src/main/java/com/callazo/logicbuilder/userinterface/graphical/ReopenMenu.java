/*
 * Builds the Reopen submenu from a most-recently-used list of program paths, and reopens a chosen
 * path through OpenControlProgramAction while the window is blocked. The entries are rebuilt from
 * the list each time the menu is selected, so the menu shows the list as it stands at that moment
 * and needs no listener on the list. The open action is looked up through the action lord when an
 * entry is clicked, not when the menu is built.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.MostRecentlyUsedList;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.LockedFileListener;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.actions.OpenControlProgramAction;

import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import java.io.File;

/**
 * The File menu's Reopen menu: the program files used last, the newest first; choosing one opens
 * it again while the window is blocked.
 */
public class ReopenMenu extends InternationalizedMenu {
    /**
     * Read only while filling the menu; its item order becomes the order of the entries.
     */
    private final MostRecentlyUsedList mostRecentlyUsedList;
    private final BlockingParent blockingParent;
    private final ActionLord actionLord;

    public ReopenMenu(LanguageInfo languageInfo, String resourceKey, String mnemonicResourceKey, String imageResourceKey,
                      InternationalizationLord internationalizationLord, MostRecentlyUsedList mostRecentlyUsedList, BlockingParent blockingParent,
                      ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector, ControlProgramLord controlProgramLord,
                      LogicBlockCanvas logicBlockCanvas, ErrorCorrectionInteraction errorCorrectionInteraction, ActionLord actionLord,
                      FileChooserAssistant fileChooserAssistant, LockedFileListener lockedFileListener) {
        super(languageInfo, resourceKey, mnemonicResourceKey, imageResourceKey);
        this.mostRecentlyUsedList = mostRecentlyUsedList;
        this.blockingParent = blockingParent;
        this.actionLord = actionLord;
        // Filling on menuSelected rather than in the constructor keeps the entries current with
        // paths added after construction; deselecting and cancelling need no work.
        addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                fill();
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
    }

    private void fill() {
        // Clearing first stops entries from piling up, since fill runs on every opening of the
        // menu.
        removeAll();
        int number = 1;
        for (final String path : mostRecentlyUsedList.getItems()) {
            // Entries are numbered from 1 in list order, so the second path p shows as "2 p".
            JMenuItem item = new JMenuItem(number++ + " " + path);
            // Each listener captures its own path, so a click reopens the file of that entry.
            item.addActionListener(e -> reopen(new File(path)));
            add(item);
        }
    }

    private void reopen(File file) {
        // Unblocking sits in finally so that an exception from open cannot leave the window
        // blocked.
        blockingParent.block();
        try {
            actionLord.getAction(OpenControlProgramAction.class).open(file);
        } finally {
            blockingParent.unblock();
        }
    }
}
