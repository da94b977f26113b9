package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTimeContent;

/**
 * A node whose value is a time of day, "hh:mm[:ss[.hh]]" (its node type's data type is TIME).
 */
public class CoreTimeNode extends CoreNode {
    CoreTimeNode(CoreDataSession session, String path) {
        super(session, path);
    }

    /**
     * The time of the value; parts that are missing are 0.
     * @throws CJDataValueException when a part is no number
     */
    public CJTimeContent getValue() throws CJDataValueException {
        String[] parts = getValueString().trim().split("[:.]");
        int[] fields = new int[4];
        for (int i = 0; i < fields.length && i < parts.length; i++) {
            try {
                fields[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                throw new CJDataValueException("Not a time: " + getValueString());
            }
        }
        return new CJTimeContent(fields[0], fields[1], fields[2], fields[3]);
    }

    /** Sets the node's SORT attribute (its place among its siblings). */
    public void setSort(int sort) {
        setIntAttribute(SORT, sort);
    }
}
