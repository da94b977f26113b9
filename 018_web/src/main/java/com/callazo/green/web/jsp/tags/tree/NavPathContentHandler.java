/*
 * Gives each tree item the navigation address of its core node, and declines both editing and
 * change tracking.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.util.Item;

import java.util.Collections;
import java.util.List;

/**
 * Content of an item: the address that moves the session to its location (see
 * NavigationMapperServlet). Read-only; only a move of the node changes it.
 */
public class NavPathContentHandler implements ContentHandler {

    private final String key;

    public NavPathContentHandler(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Object getData(DataEntry entry, Item ancestor) {
        // Only core entries have a node to encode; any other entry gets null.
        if (entry instanceof CoreDataEntry)
            return LocationRequest.encodeLocationUri(((CoreDataEntry) entry).getCoreNode());
        return null;
    }

    public void setData(DataEntry entry, Object data) throws CJException {
        // Always fails, in line with isEditable returning false.
        throw new CJException("The navigation path of " + entry.getPath() + " can't be set");
    }

    public boolean isEditable(DataEntry entry) {
        return false;
    }

    public List getChangeExpressions(DataEntry entry) {
        // A shared immutable empty list; callers must not add to it.
        return Collections.EMPTY_LIST;
    }

    public boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged) {
        // No attribute change refreshes this content.
        return false;
    }
}
