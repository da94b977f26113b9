package com.callazo.green.addonsupport.web.menus;

/**
 * Makes menus.
 */
public class MenuFactory {
    private MenuFactory() {
    }

    /** An empty system menu (the menu of the web UI's system button). */
    public static MenuInternal createSystemMenu() {
        return new MenuInternal();
    }
}
