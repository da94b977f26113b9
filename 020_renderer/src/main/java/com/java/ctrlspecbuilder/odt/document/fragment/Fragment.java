package com.java.ctrlspecbuilder.odt.document.fragment;

import java.util.List;

import org.dom4j.Element;

/**
 * A piece of document content built in memory: a paragraph, a text span, a list or a table. Its
 * elements are live, so content added to a fragment after it was placed still shows in the
 * document.
 */
public abstract class Fragment {

    /**
     * The elements that stand for the fragment, in document order.
     */
    public abstract List<Element> getElements();

    /**
     * True for content that goes inside a paragraph (a text span); false for block content.
     */
    public boolean isInline() {
        return false;
    }

    /**
     * Places the fragment's elements into parent, starting at content position index.
     */
    public void attachTo(Element parent, int index) {
        List content = parent.content();
        for (Element element : getElements()) {
            element.detach();
            content.add(index++, element);
        }
    }

    /**
     * Places the fragment's elements at the end of parent.
     */
    public void appendTo(Element parent) {
        attachTo(parent, parent.content().size());
    }
}
