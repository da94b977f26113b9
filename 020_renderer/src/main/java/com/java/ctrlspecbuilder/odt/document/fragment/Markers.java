package com.java.ctrlspecbuilder.odt.document.fragment;

import com.java.ctrlspecbuilder.odt.document.Odf;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Marks put in front of text so that the document's indexes pick it up.
 */
public class Markers {

    /**
     * Enters the text it marks in the table of contents at the given outline level (a
     * text:toc-mark). One mark may be used for many texts.
     */
    public static class TableOfContentsMark {
        private final int level;

        public TableOfContentsMark(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        public Element createMark(String text) {
            Element mark = DocumentHelper.createElement(Odf.text("toc-mark"));
            mark.addAttribute(Odf.text("string-value"), text == null ? "" : text.replace('\n', ' '));
            mark.addAttribute(Odf.text("outline-level"), Integer.toString(level));
            return mark;
        }
    }
}
