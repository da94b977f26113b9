package com.java.ctrlspecbuilder.odt.document.fragment;

import com.java.ctrlspecbuilder.odt.document.Odf;
import com.java.ctrlspecbuilder.odt.document.updateentries.UpdateEntry;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A paragraph (text:p) that starts with the given text; "\n" becomes a line break. Text spans are
 * added at its end. A paragraph added to a paragraph runs on inside it. A list or table added to a
 * paragraph closes the paragraph there, follows it, and a new paragraph of the same style carries
 * on after it, since a paragraph cannot hold blocks.
 */
public class Paragraph extends Fragment implements FragmentContainer {
    private final UpdateEntry updateEntry;
    private final List<Element> elements = new ArrayList<Element>();
    private Element current;
    /** The paragraph this one runs on inside, once added to one. */
    private Paragraph owner;

    public Paragraph(String text, UpdateEntry updateEntry) {
        this.updateEntry = updateEntry;
        current = createElement(Odf.text("p"));
        elements.add(current);
        Odf.appendText(current, text);
    }

    private Element createElement(org.dom4j.QName name) {
        return updateEntry != null ? updateEntry.createElement(name) : DocumentHelper.createElement(name);
    }

    /**
     * Sets the paragraph style (text:style-name) of the paragraph and of its continuations.
     */
    public void setStyleName(String styleName) {
        if (styleName == null) {
            return;
        }
        for (Element element : elements) {
            if (Odf.isText(element, "p")) {
                element.addAttribute(Odf.text("style-name"), styleName);
            }
        }
    }

    public String getStyleName() {
        return elements.get(0).attributeValue(Odf.text("style-name"));
    }

    /**
     * Puts a node (a mark) at the start of the paragraph.
     */
    public void prepend(Node node) {
        elements.get(0).content().add(0, node);
    }

    @Override
    public List<Element> getElements() {
        return new ArrayList<Element>(elements);
    }

    @Override
    public void addFragment(Fragment fragment) {
        if (owner != null) {
            owner.addFragment(fragment);
            return;
        }
        if (fragment instanceof Paragraph) {
            Paragraph inner = (Paragraph) fragment;
            inner.runOnInside(this);
        } else if (fragment.isInline()) {
            fragment.appendTo(current);
        } else {
            addBlock(fragment);
        }
    }

    /**
     * Moves this paragraph's content into the owner and sends everything added later there too.
     */
    private void runOnInside(Paragraph newOwner) {
        for (Element element : elements) {
            element.detach();
            if (Odf.isText(element, "p")) {
                for (Node node : new ArrayList<Node>((List<Node>) element.content())) {
                    node.detach();
                    newOwner.current.add(node);
                }
            } else {
                newOwner.addBlock(new Block(element));
            }
        }
        elements.clear();
        elements.add(newOwner.current);
        owner = newOwner;
    }

    private void addBlock(Fragment block) {
        Element continuation = createElement(Odf.text("p"));
        for (Attribute attribute : (List<Attribute>) current.attributes()) {
            continuation.addAttribute(attribute.getQName(), attribute.getValue());
        }
        List<Element> blockElements = block.getElements();
        int position = elements.indexOf(current) + 1;
        Element parent = current.getParent();
        if (parent != null) {
            int index = parent.content().indexOf(current) + 1;
            for (Element element : blockElements) {
                element.detach();
                parent.content().add(index++, element);
            }
            parent.content().add(index, continuation);
        }
        elements.addAll(position, blockElements);
        elements.add(position + blockElements.size(), continuation);
        current = continuation;
    }

    /**
     * Block content moved along with a paragraph that runs on inside another.
     */
    private static class Block extends Fragment {
        private final Element element;

        Block(Element element) {
            this.element = element;
        }

        @Override
        public List<Element> getElements() {
            List<Element> list = new ArrayList<Element>();
            list.add(element);
            return list;
        }
    }
}
