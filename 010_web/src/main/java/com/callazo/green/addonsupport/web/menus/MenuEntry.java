package com.callazo.green.addonsupport.web.menus;

/**
 * An entry of a menu: its key (unique in the menu), the text shown, and optionally its action and
 * accelerator. Made with MenuEntryFactory.
 */
public class MenuEntry {
    private final String key;
    private final String displayText;
    private final Action action;
    private final Accelerator accelerator;

    MenuEntry(String key, String displayText, Action action, Accelerator accelerator) {
        this.key = key;
        this.displayText = displayText;
        this.action = action;
        this.accelerator = accelerator;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayText() {
        return displayText;
    }

    public boolean hasAction() {
        return action != null;
    }

    public Action getAction() {
        return action;
    }

    public boolean hasAccelerator() {
        return accelerator != null;
    }

    public Accelerator getAccelerator() {
        return accelerator;
    }
}
