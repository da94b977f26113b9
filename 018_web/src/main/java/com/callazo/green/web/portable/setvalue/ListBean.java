package com.callazo.green.web.portable.setvalue;

import com.callazo.green.web.coreaccess.formatters.ListFormatter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Convenience class for populating the <i>setvalue/generic.jsp</i> page, which is for
 * properties with value formatted as a list (possibly intermixed with other forms of input).
 */
public class ListBean extends ValueBean {
    /**
     * setFormatter replaces this map as a whole. Until then it is empty.
     */
    private Map elements = new LinkedHashMap();
    /**
     * The default separator is ':'. DateHandler uses '/' for the day-of-week list.
     */
    private char separator = ':';
    private String textKey = "";

    /**
     * Set the formatter, which primarily means that elements of the List have been retrieved
     * and added to the bean.
     *
     * @param formatter the list formatter.
     * @throws EmptyListException thrown if the list is empty.
     */
    public void setFormatter(ListFormatter formatter) throws EmptyListException {
        // An empty element map is rejected. Callers must catch the exception and not publish the
        // bean.
        elements = formatter.getElements();
        if (elements.isEmpty()) {
            throw new EmptyListException();
        }
    }

    /**
     * Return the set of List elements.
     *
     * @return the set of List elements.
     */
    public Set getElements() {
        // Entries come back in the iteration order of the map supplied by the formatter.
        return elements.entrySet();
    }

    /**
     * Return the separator character.
     *
     * @return the separator character.
     */
    public char getSeparator() {
        return separator;
    }

    /**
     * Set the separator character.
     *
     * @param separator the separator character.
     */
    public void setSeparator(char separator) {
        this.separator = separator;
    }

    /**
     * Return the textkey for use in looking up a property.
     *
     * @return the textkey.
     */
    public String getTextKey() {
        return textKey;
    }

    /**
     * Set the textkey.
     *
     * @param textKey the textkey.
     */
    public void setTextKey(String textKey) {
        this.textKey = textKey;
    }
}
