/*
 * Builds a Zoom menu with one radio item for each entry of PERCENTS; choosing an item sets the
 * canvas zoom factor. A ButtonGroup keeps a single item selected, and the menu is registered as an
 * internationalization observer.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * The Zoom menu: the sizes the logic page can be shown at.
 */
public class ZoomFacility {
    /**
     * The zoom steps in percent; the 100 entry is the one shown selected at start.
     */
    private static final int[] PERCENTS = {25, 50, 75, 100, 150, 200};

    private final InternationalizedMenu menu;

    public ZoomFacility(InternationalizationLord internationalizationLord, final LogicBlockCanvas logicBlockCanvas) {
        menu = new InternationalizedMenu(internationalizationLord.getCurrentApplicationLanguageInfo(), "zoom-menu", "zoom-menu-mnemonic", null);
        internationalizationLord.addInternationalizationObserver(menu, true);
        ButtonGroup group = new ButtonGroup();
        for (final int percent : PERCENTS) {
            // Only the 100% item starts selected; this sets the radio state but does not call
            // setZoomFactor.
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(percent + "%", percent == 100);
            item.setName("zoom-" + percent);
            // The percent becomes a scale factor by float division, so 150 gives 1.5f; integer
            // division would give 1.
            item.addActionListener(e -> logicBlockCanvas.setZoomFactor(percent / 100f));
            group.add(item);
            menu.add(item);
        }
    }

    public JMenu getMenu() {
        return menu;
    }
}
