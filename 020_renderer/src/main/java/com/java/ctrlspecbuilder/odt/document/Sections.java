/*
 * Looks up a named text:section in the document's content entry, searching the tree afresh on each
 * call so that sections added or removed earlier are seen, and wraps the first match in a Section
 * that fragments can be appended to.
 */
package com.java.ctrlspecbuilder.odt.document;

import com.java.ctrlspecbuilder.odt.document.fragment.Section;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The named sections (text:section) of the document's content.
 */
public class Sections {
    private final Document document;

    Sections(Document document) {
        this.document = document;
    }

    /**
     * The section of that name, or null.
     */
    public Section getSection(String name) {
        Element root = document.getUpdateEntry(Odf.CONTENT).getRoot();
        for (Node node : (List<Node>) root.selectNodes("//*[local-name()='section']")) {
            Element element = (Element) node;
            if (Odf.isText(element, "section") && name.equals(element.attributeValue(Odf.text("name")))) {
                return new Section(name, element);
            }
        }
        return null;
    }
}
