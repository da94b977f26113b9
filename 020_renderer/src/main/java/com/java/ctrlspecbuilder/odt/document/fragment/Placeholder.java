package com.java.ctrlspecbuilder.odt.document.fragment;

import com.java.ctrlspecbuilder.odt.document.Odf;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A named placeholder field of the document, wherever it occurs (body, header, footer). Text
 * replaces the field itself; a block (list, table, paragraph) replaces the whole paragraph that
 * holds the field. The first occurrence gets the fragment itself, later ones a copy.
 */
public class Placeholder {
    private final String name;
    private final List<Element> occurrences = new ArrayList<Element>();
    private boolean used;

    public Placeholder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addOccurrence(Element placeholderElement) {
        occurrences.add(placeholderElement);
    }

    /**
     * True once replaced.
     */
    public boolean isUsed() {
        return used;
    }

    /**
     * Replaces each occurrence by the text ("\n" gives a line break); null is empty text.
     */
    public void replace(String text) {
        for (Element occurrence : occurrences) {
            Element parent = occurrence.getParent();
            if (parent == null) {
                continue;
            }
            Element holder = DocumentHelper.createElement(Odf.text("span"));
            Odf.appendText(holder, text);
            List content = parent.content();
            int index = content.indexOf(occurrence);
            content.remove(index);
            for (Node node : new ArrayList<Node>((List<Node>) holder.content())) {
                node.detach();
                content.add(index++, node);
            }
        }
        occurrences.clear();
        used = true;
    }

    public void replace(Fragment fragment) {
        boolean first = true;
        for (Element occurrence : occurrences) {
            Element parent = occurrence.getParent();
            if (parent == null) {
                continue;
            }
            Fragment toPlace = first ? fragment : new Copy(fragment);
            first = false;
            if (fragment.isInline()) {
                int index = parent.content().indexOf(occurrence);
                occurrence.detach();
                toPlace.attachTo(parent, index);
            } else {
                Element block = getEnclosingBlock(occurrence);
                Element blockParent = block.getParent();
                int index = blockParent.content().indexOf(block);
                block.detach();
                toPlace.attachTo(blockParent, index);
            }
        }
        occurrences.clear();
        used = true;
    }

    /**
     * Takes the field out of the document; a paragraph left with no content goes too.
     */
    public void remove() {
        for (Element occurrence : occurrences) {
            Element parent = occurrence.getParent();
            if (parent == null) {
                continue;
            }
            occurrence.detach();
            if ((Odf.isText(parent, "p") || Odf.isText(parent, "h")) && parent.content().isEmpty() && parent.getParent() != null
                && !Odf.isTable(parent.getParent(), "table-cell")) {
                parent.detach();
            }
        }
        occurrences.clear();
    }

    /**
     * The paragraph or heading holding the field; the field itself when there is none.
     */
    private static Element getEnclosingBlock(Element occurrence) {
        Element element = occurrence.getParent();
        while (element != null) {
            if ((Odf.isText(element, "p") || Odf.isText(element, "h")) && element.getParent() != null) {
                return element;
            }
            element = element.getParent();
        }
        return occurrence;
    }

    /**
     * A detached copy of a fragment's elements as they are now.
     */
    private static class Copy extends Fragment {
        private final List<Element> elements = new ArrayList<Element>();

        Copy(Fragment fragment) {
            for (Element element : fragment.getElements()) {
                elements.add(element.createCopy());
            }
        }

        @Override
        public List<Element> getElements() {
            return elements;
        }

        @Override
        public boolean isInline() {
            return false;
        }
    }
}
