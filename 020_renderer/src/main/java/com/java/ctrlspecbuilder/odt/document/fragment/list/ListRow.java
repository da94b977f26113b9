package com.java.ctrlspecbuilder.odt.document.fragment.list;

import com.java.ctrlspecbuilder.odt.document.Odf;
import com.java.ctrlspecbuilder.odt.document.fragment.Fragment;
import com.java.ctrlspecbuilder.odt.document.fragment.FragmentContainer;
import com.java.ctrlspecbuilder.odt.document.fragment.Paragraph;

import java.util.Collections;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * One item of a list (text:list-item). Paragraphs and lists added to it go at its end; a text
 * span gets a paragraph of its own. Paragraphs without a style take the list's paragraph style.
 */
public class ListRow extends Fragment implements FragmentContainer {
    private final Element item;
    private final String paragraphStyleName;

    ListRow(String paragraphStyleName) {
        this.item = DocumentHelper.createElement(Odf.text("list-item"));
        this.paragraphStyleName = paragraphStyleName;
    }

    @Override
    public List<Element> getElements() {
        return Collections.singletonList(item);
    }

    Element getItem() {
        return item;
    }

    @Override
    public void addFragment(Fragment fragment) {
        if (fragment.isInline()) {
            Paragraph paragraph = new Paragraph("", null);
            paragraph.addFragment(fragment);
            fragment = paragraph;
        }
        if (fragment instanceof Paragraph) {
            Paragraph paragraph = (Paragraph) fragment;
            if (paragraph.getStyleName() == null) {
                paragraph.setStyleName(paragraphStyleName);
            }
        }
        fragment.appendTo(item);
    }
}
