package com.java.ctrlspecbuilder.odt.document.fragment.list;

import com.java.ctrlspecbuilder.odt.document.Odf;
import com.java.ctrlspecbuilder.odt.document.fragment.Fragment;
import com.java.ctrlspecbuilder.odt.document.fragment.FragmentContainer;
import com.java.ctrlspecbuilder.odt.document.fragment.Markers.TableOfContentsMark;
import com.java.ctrlspecbuilder.odt.document.fragment.Paragraph;

import java.util.Collections;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A list (text:list) in the style of a list template. Rows are added at its end; a fragment added
 * to the list itself gets an item of its own, so a list added to a list is nested one level down.
 */
public class List extends Fragment implements FragmentContainer {
    private final ListTemplate template;
    private final Element list;

    public List(ListTemplate template) {
        this.template = template;
        this.list = DocumentHelper.createElement(Odf.text("list"));
        if (template.getListStyleName() != null) {
            list.addAttribute(Odf.text("style-name"), template.getListStyleName());
        }
    }

    /**
     * @param restartNumbering true to number this list from its start, whatever lists came before
     */
    public List(ListTemplate template, boolean restartNumbering) {
        this(template);
        if (restartNumbering) {
            continueNumbering(false);
        }
    }

    /**
     * Whether the numbering goes on from the list of the same style before it.
     */
    public void continueNumbering(boolean continueNumbering) {
        list.addAttribute(Odf.text("continue-numbering"), Boolean.toString(continueNumbering));
    }

    public ListTemplate getTemplate() {
        return template;
    }

    @Override
    public java.util.List<Element> getElements() {
        return Collections.singletonList(list);
    }

    /**
     * An empty row.
     */
    public ListRow addRow() {
        ListRow row = new ListRow(template.getParagraphStyleName());
        row.appendTo(list);
        return row;
    }

    /**
     * A row holding one paragraph of text.
     */
    public ListRow addRow(String text) {
        ListRow row = addRow();
        row.addFragment(new Paragraph(text, null));
        return row;
    }

    /**
     * A row holding one paragraph of text, entered in the table of contents by the mark.
     */
    public ListRow addRow(String text, TableOfContentsMark mark) {
        ListRow row = addRow();
        Paragraph paragraph = new Paragraph(text, null);
        paragraph.prepend(mark.createMark(text));
        row.addFragment(paragraph);
        return row;
    }

    @Override
    public void addFragment(Fragment fragment) {
        addRow().addFragment(fragment);
    }
}
