package com.callazo.green.core.data;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One attribute of a node, known by its reference name (its key). VALUE is the node's own value,
 * REFERENCE_NAME its name; any other attribute is kept in a hidden child of the node named "~" and
 * the key (see CoreNode.getAttribute). Attributes of the same key are equal, and lookup gives the one
 * instance of a key, so the constants of CoreNodeConstants can be compared with ==.
 */
public class NodeAttribute {
    private static final Map<String, NodeAttribute> byKey = new ConcurrentHashMap<String, NodeAttribute>();

    private final String referenceName;

    public NodeAttribute(String referenceName) {
        this.referenceName = referenceName;
    }

    public String getReferenceName() {
        return referenceName;
    }

    /** The attribute's name, as it is kept in the store ("~" + the key for a hidden child). */
    public String getKey() {
        return referenceName;
    }

    /** The one attribute of that key (the constant of CoreNodeConstants when there is one). */
    public static NodeAttribute lookup(String key) {
        if (key == null || key.isEmpty())
            throw new IllegalArgumentException("Node attribute without a name");
        NodeAttribute attribute = byKey.get(key);
        if (attribute == null) {
            byKey.putIfAbsent(key, new NodeAttribute(key));
            attribute = byKey.get(key);
        }
        return attribute;
    }

    /**
     * The attribute as it is kept for the locale. The node store keeps one value of an attribute
     * (such as DISPLAY_NAME) for every language, so this is the attribute itself.
     */
    public static NodeAttribute lookup(NodeAttribute attribute, Locale locale) {
        return attribute;
    }

    /** The constants of CoreNodeConstants are made through this, so that lookup finds them. */
    static NodeAttribute constant(String key) {
        return lookup(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeAttribute && ((NodeAttribute) o).referenceName.equals(referenceName);
    }

    @Override
    public int hashCode() {
        return referenceName.hashCode();
    }

    @Override
    public String toString() {
        return referenceName;
    }

    /**
     * The node type whose data type (see DataType) the attribute's values have. Attributes are
     * kept as text, so it is node type 0, a character string unless the node type table says
     * otherwise.
     */
    public short getUiType() {
        return 0;
    }
}
