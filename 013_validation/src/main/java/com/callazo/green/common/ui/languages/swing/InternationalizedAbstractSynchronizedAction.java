package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * An internationalized action that turns an option on or off: its selected state is shown by the
 * check box items and toggles made of it.
 */
public abstract class InternationalizedAbstractSynchronizedAction extends InternationalizedAbstractAction {

    public InternationalizedAbstractSynchronizedAction(LanguageInfo languageInfo, String nameKey, String imageKey, String mnemonicKey,
                                                       String toolTipKey, String acceleratorKey) {
        super(languageInfo, nameKey, imageKey, mnemonicKey, toolTipKey, acceleratorKey);
        putValue(SELECTED_KEY, Boolean.FALSE);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    /** Shows the option's state in the controls made of the action. */
    public void setSelected(boolean selected) {
        putValue(SELECTED_KEY, selected);
    }
}
