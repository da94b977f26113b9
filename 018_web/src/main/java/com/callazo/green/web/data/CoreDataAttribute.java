package com.callazo.green.web.data;

import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.NodeAttribute;

/**
 * A DataAttribute of core node entries: a node attribute, or a change property of the node.
 */
public final class CoreDataAttribute implements DataAttribute {

    private final Object value;

    private CoreDataAttribute(Object value) {
        this.value = value;
    }

    public static DataAttribute create(NodeAttribute attribute) {
        return new CoreDataAttribute(attribute);
    }

    public static DataAttribute create(ChangeProperty property) {
        return new CoreDataAttribute(property);
    }

    /**
     * @param name the name of a node attribute
     */
    public static DataAttribute create(String name) {
        return new CoreDataAttribute(NodeAttribute.lookup(name));
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CoreDataAttribute && String.valueOf(value).equals(String.valueOf(((CoreDataAttribute) o).value));
    }

    @Override
    public int hashCode() {
        return String.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
