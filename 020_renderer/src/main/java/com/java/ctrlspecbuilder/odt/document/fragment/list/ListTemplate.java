package com.java.ctrlspecbuilder.odt.document.fragment.list;

import com.java.ctrlspecbuilder.odt.document.Template;

/**
 * A list style of the template document (text:list-style), with the paragraph style that goes
 * with it (the one whose style:list-style-name names it), if any.
 */
public class ListTemplate extends Template {
    private final String listStyleName;
    private final String paragraphStyleName;

    public ListTemplate(String name, String listStyleName, String paragraphStyleName) {
        super(name);
        this.listStyleName = listStyleName;
        this.paragraphStyleName = paragraphStyleName;
    }

    public String getListStyleName() {
        return listStyleName;
    }

    /**
     * May be null.
     */
    public String getParagraphStyleName() {
        return paragraphStyleName;
    }
}
