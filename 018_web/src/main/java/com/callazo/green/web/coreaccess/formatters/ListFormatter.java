package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.web.coreaccess.NoSetDefinitionException;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.ValueFormatter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows a value as the text of its choice in a list (key to shown text), for droplists and
 * buttons; text entered is turned back into its key.
 */
public class ListFormatter implements ValueFormatter {

    private Map elements = new LinkedHashMap();
    private String displayIfValueNull = "";

    public ListFormatter(Map elements) {
        this.elements = elements == null ? new LinkedHashMap() : elements;
    }

    /**
     * @throws NoSetDefinitionException if there is no set definition to give the choices
     */
    public ListFormatter(SetDefinitionAssociation setDefAssoc) throws NoSetDefinitionException {
        if (setDefAssoc == null || setDefAssoc.getSetDefinitionValueBinder() == null) {
            throw new NoSetDefinitionException("No set definition for the list");
        }
        elements = setDefAssoc.getSetDefinitionValueBinder().getElements(setDefAssoc);
    }

    /**
     * Takes the new choices of the set definition.
     * @throws NoSetDefinitionException if there are none
     */
    public void updateList(Map newElements) throws NoSetDefinitionException {
        if (newElements == null) {
            throw new NoSetDefinitionException("No set definition for the list");
        }
        elements = newElements;
    }

    public Map getElements() {
        return elements;
    }

    /**
     * @param text shown for a value that is null
     */
    public void setDisplayIfValueNull(String text) {
        displayIfValueNull = text;
    }

    /**
     * @return the text of the value's choice; a value not in the list is shown as it is
     */
    @Override
    public String toDisplayString(String coreValue) {
        if (coreValue == null) {
            return displayIfValueNull;
        }
        Object text = elements.get(coreValue);
        return text == null ? coreValue : text.toString();
    }

    @Override
    public String fromDisplayString(String displayValue) throws CJDataValueException {
        for (Iterator it = elements.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (String.valueOf(entry.getValue()).equals(displayValue)) {
                return String.valueOf(entry.getKey());
            }
        }
        if (elements.containsKey(displayValue)) {
            return displayValue;
        }
        throw new CJDataValueException("\"" + displayValue + "\" is none of the choices");
    }
}
