package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A flat button of an internationalized action, for a menu bar or a tool bar: it shows the
 * action's image, and its name as a tool tip.
 */
public class InternationalizedBuilderButton extends JButton implements InternationalizationObserver {
    /**
     * @param style how the callers lay the button out (2 beside the menus)
     */
    public InternationalizedBuilderButton(Action action, LanguageInfo languageInfo, int style) {
        super(action);
        setHideActionText(true);
        setBorderPainted(false);
        setFocusable(false);
        setToolTipText((String) action.getValue(Action.NAME));
    }

    public void languageInfoChanged(LanguageInfo languageInfo) {
        if (getAction() instanceof InternationalizedAbstractAction)
            ((InternationalizedAbstractAction) getAction()).languageInfoChanged(languageInfo);
        setToolTipText((String) getAction().getValue(Action.NAME));
    }
}
