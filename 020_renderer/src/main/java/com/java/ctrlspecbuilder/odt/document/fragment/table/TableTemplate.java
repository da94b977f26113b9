package com.java.ctrlspecbuilder.odt.document.fragment.table;

import com.java.ctrlspecbuilder.odt.document.Template;

import org.dom4j.Element;

/**
 * A named table of the template document (table:table). Its last row outside the header rows is
 * the pattern of the rows added to tables made from it; the rows before stay as they are.
 */
public class TableTemplate extends Template {
    private final Element table;

    /**
     * Keeps a copy of the table as it is now.
     */
    public TableTemplate(String name, Element table) {
        super(name);
        this.table = table.createCopy();
    }

    /**
     * A copy of the template's table.
     */
    Element copyTable() {
        return table.createCopy();
    }
}
