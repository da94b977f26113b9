/*
 * Keeps the three resource keys it is built with and reapplies them on each language change. The
 * constructor stores them and then calls languageInfoChanged once, so a new menu and a menu after
 * a switch get their title, mnemonic, icon and font the same way.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JMenu;

/**
 * A menu whose title and mnemonic are texts of the application's language (given by resource key);
 * the image key may be null.
 */
public class InternationalizedMenu extends JMenu implements InternationalizationObserver {
    private final String resourceKey;
    private final String mnemonicResourceKey;
    private final String imageResourceKey;

    public InternationalizedMenu(LanguageInfo languageInfo, String resourceKey, String mnemonicResourceKey, String imageResourceKey) {
        this.resourceKey = resourceKey;
        this.mnemonicResourceKey = mnemonicResourceKey;
        this.imageResourceKey = imageResourceKey;
        // Called only after all three keys are stored, because the first lookup reads them.
        languageInfoChanged(languageInfo);
    }

    public void languageInfoChanged(LanguageInfo languageInfo) {
        setText(languageInfo.getText(resourceKey));
        if (mnemonicResourceKey != null) {
            String mnemonic = languageInfo.getText(mnemonicResourceKey);
            // An empty mnemonic text leaves the current mnemonic in place; otherwise only the
            // first character counts, upper-cased, so "file" gives F.
            if (mnemonic.length() > 0)
                setMnemonic(Character.toUpperCase(mnemonic.charAt(0)));
        }
        if (imageResourceKey != null)
            setIcon(languageInfo.getImageIcon(imageResourceKey));
        setFont(languageInfo.getFont());
    }
}
