package com.callazo.green.common.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The items (file paths, say) used last, the newest first; an item used again moves to the front,
 * and the oldest drop off past the list's size.
 */
public class MostRecentlyUsedList {
    private final int maximumSize;
    private final List<String> items = new ArrayList<String>();

    public MostRecentlyUsedList(int maximumSize) {
        this.maximumSize = maximumSize;
    }

    public void add(String item) {
        items.remove(item);
        items.add(0, item);
        while (items.size() > maximumSize)
            items.remove(items.size() - 1);
    }

    public void remove(String item) {
        items.remove(item);
    }

    /** The items, the newest first, as a read-only view. */
    public List<String> getItems() {
        return Collections.unmodifiableList(items);
    }
}
