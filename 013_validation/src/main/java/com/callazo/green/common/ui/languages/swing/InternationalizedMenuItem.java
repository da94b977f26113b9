package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JMenuItem;

/**
 * A menu item of an internationalized action: its texts follow the application's language.
 */
public class InternationalizedMenuItem extends JMenuItem implements InternationalizationObserver {
    /**
     * @param style how the callers lay the item out (3 in menus); the item shows its action's
     *              name, image and accelerator whatever it is
     */
    public InternationalizedMenuItem(InternationalizedAbstractAction action, LanguageInfo languageInfo, int style) {
        super(action);
        setFont(languageInfo.getFont());
    }

    public void languageInfoChanged(LanguageInfo languageInfo) {
        ((InternationalizedAbstractAction) getAction()).languageInfoChanged(languageInfo);
        setFont(languageInfo.getFont());
    }
}
