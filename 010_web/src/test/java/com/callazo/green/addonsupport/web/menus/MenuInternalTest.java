/*
 * Adds system menu entries whose anchors are added later or never, and checks the final key order.
 */
package com.callazo.green.addonsupport.web.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The system menu's order: entries placed relative to keys that come later, and to keys the menu never gets. */
class MenuInternalTest {
    private static MenuEntry entry(String key) {
        // Entries need only a key here, since the order is all the test checks.
        return MenuEntryFactory.newEntry(key).create();
    }

    @Test
    void placesEntriesRelativeToKeysAddedLater() {
        MenuInternal menu = MenuFactory.createSystemMenu();
        menu.addMenuEntry(entry("silence")).first();
        menu.addMenuEntry(entry("manual")).after("silence");
        // Its anchor is never added, and the expected order keeps it where it was added, after
        // manual.
        menu.addMenuEntry(entry("addon")).after("missing");
        // Its anchor is only added on the next line, yet about still ends up ahead of logout.
        menu.addMenuEntry(entry("about")).before("logout");
        menu.addMenuEntry(entry("logout")).last();
        List<String> keys = new ArrayList<String>();
        for (MenuEntry e : menu.getMenuEntries())
            keys.add(e.getKey());
        assertEquals(List.of("silence", "manual", "addon", "about", "logout"), keys);
    }
}
