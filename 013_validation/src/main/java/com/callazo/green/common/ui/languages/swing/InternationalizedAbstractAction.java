/*
 * Builds a Swing action whose labels come from resource keys: the constructor stores the keys,
 * then calls languageInfoChanged, which looks up each non-null key and puts the result into the
 * action's values. Calling languageInfoChanged again with another language relabels the action and
 * every control built from it.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * An action whose name, mnemonic, tool tip and accelerator are texts of the application's language
 * (given by resource key), and whose image is one of its images. A key may be null.
 */
public abstract class InternationalizedAbstractAction extends AbstractAction implements InternationalizationObserver {
    private final String nameKey;
    private final String imageKey;
    private final String mnemonicKey;
    private final String toolTipKey;
    private final String acceleratorKey;

    public InternationalizedAbstractAction(LanguageInfo languageInfo, String nameKey) {
        this(languageInfo, nameKey, null, null, null, null);
    }

    public InternationalizedAbstractAction(LanguageInfo languageInfo, String nameKey, String imageKey, String mnemonicKey,
                                           String toolTipKey, String acceleratorKey) {
        this.nameKey = nameKey;
        this.imageKey = imageKey;
        this.mnemonicKey = mnemonicKey;
        this.toolTipKey = toolTipKey;
        this.acceleratorKey = acceleratorKey;
        // The keys must be assigned before this call, because languageInfoChanged reads them.
        languageInfoChanged(languageInfo);
    }

    /** The resource key of the action's name. */
    public String getNameKey() {
        return nameKey;
    }

    public void languageInfoChanged(LanguageInfo languageInfo) {
        putValue(NAME, languageInfo.getText(nameKey));
        if (imageKey != null)
            putValue(SMALL_ICON, languageInfo.getImageIcon(imageKey));
        if (mnemonicKey != null) {
            String mnemonic = languageInfo.getText(mnemonicKey);
            // An empty text leaves any earlier mnemonic in place. Only the first character is
            // used, upper-cased, so "file" gives 'F', code 70.
            if (mnemonic.length() > 0)
                putValue(MNEMONIC_KEY, (int) Character.toUpperCase(mnemonic.charAt(0)));
        }
        if (toolTipKey != null)
            putValue(SHORT_DESCRIPTION, languageInfo.getText(toolTipKey));
        // The text is parsed as a KeyStroke description such as "control S". Text that cannot be
        // parsed gives null.
        if (acceleratorKey != null)
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(languageInfo.getText(acceleratorKey)));
    }
}
