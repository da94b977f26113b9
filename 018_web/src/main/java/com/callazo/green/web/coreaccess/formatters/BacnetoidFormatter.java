package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.web.coreaccess.ValueFormatter;

/**
 * Shows a BACnet object id ("type:instance", both numbers, as the core keeps it): the instance
 * alone, or the name of the object type (from the type list) before it ("Analog Input 5").
 * Entered text is the instance, optionally followed by ':' and the type's number (as the
 * set-value page sends it) or preceded by the type's name; an instance alone keeps the type of
 * the value last shown.
 */
public class BacnetoidFormatter implements ValueFormatter {

    private static final int MAX_INSTANCE = 4194303;

    private final ListFormatter typeFormatter;
    private final boolean instanceOnly;
    private String lastType = "0";

    /**
     * @param typeFormatter the object types: number to name
     * @param instanceOnly whether only the instance is shown
     */
    public BacnetoidFormatter(ListFormatter typeFormatter, boolean instanceOnly) {
        this.typeFormatter = typeFormatter;
        this.instanceOnly = instanceOnly;
    }

    public boolean isInstanceOnly() {
        return instanceOnly;
    }

    public ListFormatter getTypeFormatter() {
        return typeFormatter;
    }

    private static String[] split(String coreValue) throws CJDataValueException {
        String[] parts = coreValue == null ? new String[0] : coreValue.trim().split("\\s*[:,]\\s*");
        if (parts.length != 2) {
            throw new CJDataValueException("\"" + coreValue + "\" is no BACnet object id");
        }
        return parts;
    }

    /**
     * @throws CJDataValueException if the value is no object id
     */
    public String getTypeFromString(String coreValue) throws CJDataValueException {
        return split(coreValue)[0];
    }

    /**
     * @throws CJDataValueException if the value is no object id
     */
    public String getInstanceFromString(String coreValue) throws CJDataValueException {
        return split(coreValue)[1];
    }

    @Override
    public String toDisplayString(String coreValue) {
        String[] parts;
        try {
            parts = split(coreValue);
        } catch (CJDataValueException e) {
            return coreValue;
        }
        lastType = parts[0];
        return instanceOnly ? parts[1] : typeFormatter.toDisplayString(parts[0]) + " " + parts[1];
    }

    @Override
    public String fromDisplayString(String displayValue) throws CJDataValueException {
        String text = displayValue == null ? "" : displayValue.trim();
        String type = lastType;
        String instance = text;
        int colon = text.indexOf(':');
        int space = text.lastIndexOf(' ');
        if (colon >= 0) {
            instance = text.substring(0, colon).trim();
            type = typeFormatter.fromDisplayString(text.substring(colon + 1).trim());
        } else if (space >= 0) {
            instance = text.substring(space + 1);
            type = typeFormatter.fromDisplayString(text.substring(0, space).trim());
        }
        try {
            int n = Integer.parseInt(instance);
            if (n < 0 || n > MAX_INSTANCE) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw new CJDataValueException("\"" + displayValue + "\" is no BACnet object instance");
        }
        return type + ":" + instance;
    }
}
