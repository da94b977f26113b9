package com.callazo.green.web.data;

import com.callazo.green.common.CJException;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.util.Item;

import java.util.Collections;
import java.util.List;

/**
 * A column of a table of data entries that shows one attribute of the entry as it is (see
 * DataEntryDataSource). Its key is the attribute's value as text unless given; it is not editable
 * unless a subclass says so.
 */
public class GenericContentHandler implements ContentHandler {
    private final String key;
    private final DataAttribute attribute;

    public GenericContentHandler(DataAttribute attribute) {
        this(String.valueOf(attribute.getValue()), attribute);
    }

    public GenericContentHandler(String key, DataAttribute attribute) {
        this.key = key;
        this.attribute = attribute;
    }

    public String getKey() {
        return key;
    }

    public Object getData(DataEntry entry, Item ancestor) {
        return entry.getAttribute(attribute);
    }

    public void setData(DataEntry entry, Object data) throws CJException {
        entry.setAttribute(attribute, data);
    }

    public boolean isEditable(DataEntry entry) {
        return false;
    }

    public List getChangeExpressions(DataEntry entry) {
        return Collections.EMPTY_LIST;
    }

    public boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged) {
        return attribute.equals(attributeChanged);
    }
}
