package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a definition's default property tree (such as {@code <DIR reference-name="..">}),
 * over the element it was read as.
 */
public class Property implements ImmutableProperty {
    private final Element element;

    public Property(Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getName();
    }

    public String getAttribute(String attributeName) {
        return element.getAttributeValue(attributeName);
    }

    /** @return the names of the node's attributes but its reference-name, in order. */
    public List<String> getAttributeNames() {
        List<String> names = new ArrayList<String>();
        for (Object attribute : element.getAttributes())
            if (!((org.jdom.Attribute) attribute).getName().equals("reference-name"))
                names.add(((org.jdom.Attribute) attribute).getName());
        return names;
    }

    /** @return the node this node is in, or null for the root of the tree. */
    public Property getParent() {
        Element parent = element.getParentElement();
        return parent == null ? null : new Property(parent);
    }

    /** @return the nodes right below this one, in order. */
    public List<Property> getChildren() {
        List<Property> children = new ArrayList<Property>();
        for (Object child : element.getChildren())
            children.add(new Property((Element) child));
        return children;
    }

    /**
     * @return the first node right below this one with that element name and attribute value,
     *         or null when there is none.
     */
    public Property getChild(String name, String attributeName, String attributeValue) {
        for (Object child : element.getChildren(name))
            if (attributeValue.equals(((Element) child).getAttributeValue(attributeName)))
                return new Property((Element) child);
        return null;
    }

    /** @return a copy of the element the node was read as, with the nodes below it. */
    Element getElement() {
        return (Element) element.clone();
    }
}
