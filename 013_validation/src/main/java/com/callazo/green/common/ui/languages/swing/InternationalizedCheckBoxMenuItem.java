package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.synchronize.SynchronizationGroup;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item of an option's action: it shows the option's state.
 */
public class InternationalizedCheckBoxMenuItem extends JCheckBoxMenuItem implements InternationalizationObserver {
    /**
     * @param style                how the callers lay the item out (1 in menus)
     * @param synchronizationGroup the option whose state the item starts from, or null to start
     *                             from the action's
     */
    public InternationalizedCheckBoxMenuItem(InternationalizedAbstractSynchronizedAction action, LanguageInfo languageInfo, int style,
                                             SynchronizationGroup synchronizationGroup) {
        super(action);
        if (synchronizationGroup != null)
            action.setSelected(synchronizationGroup.isSelected());
        setFont(languageInfo.getFont());
    }

    public void languageInfoChanged(LanguageInfo languageInfo) {
        ((InternationalizedAbstractAction) getAction()).languageInfoChanged(languageInfo);
        setFont(languageInfo.getFont());
    }
}
