package com.callazo.green.web.commonheader;

import java.util.ArrayList;
import java.util.List;

/**
 * The info items (a message with its buttons) a header collector shows, in the order added.
 */
class InfoItemsContainer {
    private final List<CommonHeaderInfo> info = new ArrayList<CommonHeaderInfo>();

    InfoItemsContainer() {
    }

    /**
     * @return a copy of the items
     */
    synchronized List<CommonHeaderInfo> getInfo() {
        return new ArrayList<CommonHeaderInfo>(info);
    }

    synchronized void addInfo(String message) {
        info.add(new CommonHeaderInfo(message));
    }

    synchronized void addInfo(String message, List<CommonHeaderButton> buttons) {
        CommonHeaderInfo item = new CommonHeaderInfo(message);
        for (CommonHeaderButton button : buttons)
            item.addButton(button);
        info.add(item);
    }

    synchronized void clearInfo() {
        info.clear();
    }
}
