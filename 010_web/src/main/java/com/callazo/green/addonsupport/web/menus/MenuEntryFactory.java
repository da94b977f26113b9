package com.callazo.green.addonsupport.web.menus;

/**
 * Makes menu entries: newEntry(key), then the display text, action and accelerator, then create().
 */
public class MenuEntryFactory {
    private final String key;
    private String displayText;
    private Action action;
    private Accelerator accelerator;

    private MenuEntryFactory(String key) {
        this.key = key;
    }

    public static MenuEntryFactory newEntry(String key) {
        if (key == null || key.isEmpty())
            throw new IllegalArgumentException("A menu entry needs a key");
        return new MenuEntryFactory(key);
    }

    public MenuEntryFactory display(String displayText) {
        this.displayText = displayText;
        return this;
    }

    public MenuEntryFactory action(Action action) {
        this.action = action;
        return this;
    }

    public MenuEntryFactory accelerator(Accelerator accelerator) {
        this.accelerator = accelerator;
        return this;
    }

    /** The entry; its display text is its key when none was given. */
    public MenuEntry create() {
        return new MenuEntry(key, displayText == null ? key : displayText, action, accelerator);
    }
}
