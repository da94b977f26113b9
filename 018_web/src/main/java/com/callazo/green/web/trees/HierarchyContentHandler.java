package com.callazo.green.web.trees;

import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;

/**
 * Content of a tree's items that depends on their ancestors (a path, an inherited state): a change
 * of an entry can change it in the items below.
 */
public interface HierarchyContentHandler extends ContentHandler {

    /**
     * @return whether the change of the attribute of the changed entry changes the content of the
     *         items below the parent entry
     */
    boolean changeAffectsDescendants(DataEntry changedEntry, DataEntry parentEntry, DataAttribute attributeChanged);
}
