package com.java.ctrlspecbuilder.odt.document.fragment;

import com.java.ctrlspecbuilder.odt.document.Odf;
import com.java.ctrlspecbuilder.odt.document.updateentries.UpdateEntry;

import java.util.Collections;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A run of text inside a paragraph (a text:span); "\n" becomes a line break. Null text is empty.
 */
public class TextSpan extends Fragment {
    private final Element span;

    public TextSpan(String text, UpdateEntry updateEntry) {
        span = updateEntry != null ? updateEntry.createElement(Odf.text("span")) : DocumentHelper.createElement(Odf.text("span"));
        Odf.appendText(span, text);
    }

    @Override
    public List<Element> getElements() {
        return Collections.singletonList(span);
    }

    @Override
    public boolean isInline() {
        return true;
    }
}
