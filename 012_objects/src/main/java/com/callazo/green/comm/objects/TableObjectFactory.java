/*
 * Keeps a resizable list of floats as the array behind property 85 of the proprietary object type
 * 773, serves it to reads and writes by array index, and saves it as one comma-separated Values
 * setting. Reads and writes share one index rule: 0 is the length, a negative index is the whole
 * array, 1..size is one element, and any larger index is refused.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The table object (proprietary type 773), as its callers create it: a table of real numbers
 * held in its present value (85), an array. Elements are read and written by index; writing
 * index 0 sets the table's size (new rows are 0), writing the whole array replaces the table.
 * Settings: Values (comma separated).
 */
public class TableObjectFactory extends BACnetObjectEx {
    public static final int PROP_PRESENT_VALUE = 85;

    /**
     * Element n of the array is rows.get(n - 1); the list is the only store of the values, and its
     * size is the array length.
     */
    private final List<Float> rows = new ArrayList<>();

    public TableObjectFactory(int instance) {
        super(773, instance);
    }

    @Override
    public short[] getRequiredPropids() {
        return new short[]{PROP_OBJECT_IDENTIFIER, PROP_OBJECT_NAME, PROP_OBJECT_TYPE, PROP_PRESENT_VALUE};
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        if (propid != PROP_PRESENT_VALUE) {
            super.encodeProperty(p, propid, index);
        } else if (index == 0) {
            p.encodeUnsigned(-1, rows.size());
        } else if (index < 0) {
            for (float v : rows)
                p.encodeReal(-1, v);
        } else if (index > rows.size()) {
            throw invalidArrayIndex();
        } else {
            p.encodeReal(-1, rows.get(index - 1));
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        if (propid != PROP_PRESENT_VALUE) {
            super.decodeProperty(p, propid, index, priority);
        } else if (index == 0) {
            int size = p.decodeUnsigned(-1);
            // Accepted sizes are 0 through 10000; writing 5 to rows [1.5, 2.0, 3.0] pads the list
            // with two zeros, and writing 1 trims it to [1.5].
            if (size < 0 || size > 10000)
                throw valueOutOfRange();
            while (rows.size() > size)
                rows.remove(rows.size() - 1);
            while (rows.size() < size)
                rows.add(0f);
        } else if (index < 0) {
            // All values are decoded into a separate list before rows is cleared, so if a decode
            // throws, the existing rows stay as they were.
            List<Float> values = new ArrayList<>();
            while (p.hasMore())
                values.add(p.decodeReal(-1));
            rows.clear();
            rows.addAll(values);
        } else if (index > rows.size()) {
            throw invalidArrayIndex();
        } else {
            // A single-element write replaces one value and never changes the size.
            rows.set(index - 1, p.decodeReal(-1));
        }
    }

    @Override
    public synchronized void loadProperties(Properties props) {
        super.loadProperties(props);
        String v = getSetting(props, "Values", null);
        // A missing setting keeps the current rows; blank entries are skipped, so "1.5,,2" loads
        // as [1.5, 2.0] and an empty string loads an empty table.
        if (v != null) {
            rows.clear();
            for (String s : v.split(","))
                if (!s.trim().isEmpty())
                    rows.add(Float.parseFloat(s.trim()));
        }
    }

    @Override
    public synchronized void saveProperties(Properties props) {
        super.saveProperties(props);
        List<String> values = new ArrayList<>();
        for (float f : rows)
            values.add(Float.toString(f));
        // Values are written with Float.toString, e.g. "1.5,2.0"; an empty table saves as an empty
        // string, which loads back as an empty table.
        props.setProperty(key("Values"), String.join(",", values));
    }
}
