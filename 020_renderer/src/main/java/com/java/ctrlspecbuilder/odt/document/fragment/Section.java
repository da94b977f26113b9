/*
 * Holds a text:section element and appends fragments at its end, wrapping inline content first.
 */
package com.java.ctrlspecbuilder.odt.document.fragment;

import org.dom4j.Element;

/**
 * A named section (text:section) of the document; fragments are added at its end.
 */
public class Section implements FragmentContainer {
    private final String name;
    private final Element element;

    public Section(String name, Element element) {
        this.name = name;
        this.element = element;
    }

    public String getName() {
        return name;
    }

    public Element getElement() {
        return element;
    }

    @Override
    public void addFragment(Fragment fragment) {
        // A section holds only blocks, so a text span is first placed in a new unstyled paragraph.
        if (fragment.isInline()) {
            Paragraph paragraph = new Paragraph("", null);
            paragraph.addFragment(fragment);
            fragment = paragraph;
        }
        fragment.appendTo(element);
    }
}
