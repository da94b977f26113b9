package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import org.jdom.Element;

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

    /** @return a copy of the element the node was read as, with the nodes below it. */
    Element getElement() {
        return (Element) element.clone();
    }
}
