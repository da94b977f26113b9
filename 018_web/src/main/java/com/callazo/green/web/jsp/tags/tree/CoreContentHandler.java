/*
 * Reads and writes one attribute for a tree's items, either on the item's own entry or on an entry
 * reached by a relative path from it. The constructor splits the expression once into a path and
 * an attribute. Each getData or setData call finds the target entry again through the entry's data
 * access layer. The tree learns what to watch from getChangeExpressions and isChangeImportant,
 * both built on that one expression.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJException;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataExpression;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.util.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of an item from an attribute of its entry, or of the entry at a path from it
 * ("path.attribute", e.g. "~device.mac-address"; "displayname" for the entry's own).
 */
public class CoreContentHandler implements ContentHandler {

    /**
     * The name under which the value appears in an item's content.
     */
    private final String key;
    private final DataExpression expression;

    public CoreContentHandler(String key, String expression) {
        this.key = key;
        // Splits at the last dot, so "~device.mac-address" gives path "~device" and attribute
        // "mac-address", while "displayname" has no dot and gets an empty path; an attribute name
        // can't itself contain a dot.
        int attrIndex = expression.lastIndexOf('.');
        if (attrIndex < 0)
            this.expression = new DataExpression("", CoreDataAttribute.create(expression));
        else
            this.expression = new DataExpression(expression.substring(0, attrIndex),
                    CoreDataAttribute.create(expression.substring(attrIndex + 1)));
    }

    public String getKey() {
        return key;
    }

    /** the entry the attribute is read from (null when the path leads nowhere) */
    private DataEntry target(DataEntry entry) {
        if (expression.isSelf())
            return entry;
        // A path that can't be followed yields null rather than an error; getData then returns
        // null and setData reports it.
        try {
            return entry.getDataAccessLayer().queryByRelativePath(entry, expression.getPath());
        } catch (CJException e) {
            return null;
        }
    }

    public Object getData(DataEntry entry, Item ancestor) {
        DataEntry target = target(entry);
        if (target == null)
            return null;
        Object value = target.getAttribute(expression.getAttribute());
        // Values go out as strings, and a missing attribute stays null.
        return value == null ? null : value.toString();
    }

    public void setData(DataEntry entry, Object data) throws CJException {
        DataEntry target = target(entry);
        if (target == null)
            throw new CJException("No entry at \"" + expression.getPath() + "\" from " + entry.getPath());
        target.setAttribute(expression.getAttribute(), data);
    }

    public boolean isEditable(DataEntry entry) {
        // True even when the path leads nowhere; setData then throws.
        return true;
    }

    public List getChangeExpressions(DataEntry entry) {
        // A new list on each call, holding the one expression.
        List list = new ArrayList();
        list.add(expression);
        return list;
    }

    public boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged) {
        // Compares only the attribute, not the entry it changed on, so a change of that attribute
        // on any entry counts.
        return expression.getAttribute().equals(attributeChanged);
    }
}
