package com.callazo.green.web.trees;

import com.callazo.green.common.CJException;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.util.Item;

import java.util.List;

/**
 * One column of content of a tree's or table's items (a text, an icon, a sort key, a behaviour):
 * its value for an entry, whether it can be edited, and the expressions whose changes change it.
 */
public interface ContentHandler {

    /** the key the content goes by on the page */
    String getKey();

    /** the content of the entry's item (ancestor: the item's parent, or null) */
    Object getData(DataEntry entry, Item ancestor);

    void setData(DataEntry entry, Object data) throws CJException;

    boolean isEditable(DataEntry entry);

    /** the expressions of the entry whose changes change this content */
    List getChangeExpressions(DataEntry entry);

    boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged);
}
