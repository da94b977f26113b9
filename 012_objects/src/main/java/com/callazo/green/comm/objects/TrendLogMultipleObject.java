/*
 * Extends the log buffer object so that each record samples a list of property references
 * together. The list is exposed as the array property log-device-object-property, readable by
 * index and replaceable as a whole, and is also kept as a comma-separated setting. Each
 * encodeLogData call reads every reference through device at that moment, so a record reflects the
 * list in force when it is taken.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The trend log multiple object (type 27): logs several properties of objects of this device
 * together; see {@link LogBufferObject}. log-device-object-property is an array of the
 * references. A record is [0] { date, time } [1] { [1] { one datum per reference } }, each
 * datum a value tag ([0] boolean .. [6] null, [8] any) or [7] the failure to read it. Settings
 * also: Log_Object_Properties (references, comma separated).
 */
public class TrendLogMultipleObject extends LogBufferObject {
    /**
     * A whole-array write or a load replaces this with a new list; only a single-element write
     * changes it in place.
     */
    private List<PropertyReference> references = new ArrayList<>();

    public TrendLogMultipleObject(int instance) {
        super(27, instance);
    }

    @Override
    protected void encodeLogData(BACnetPacket p) {
        p.encodeOpen(1);
        p.encodeOpen(1);
        // Writes one datum per reference in list order; a reference whose read throws becomes a
        // [7] failure entry instead, so the other data still appear in the record.
        for (PropertyReference r : references) {
            try {
                encodeDatum(p, r.read(device), 0, 8);
            } catch (CommException e) {
                encodeFailure(p, 7, e);
            }
        }
        p.encodeClose(1);
        p.encodeClose(1);
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        if (propid != PROP_LOG_DEVICE_OBJECT_PROPERTY) {
            super.encodeProperty(p, propid, index);
        } else if (index == 0) {
            p.encodeUnsigned(-1, references.size());
        } else if (index < 0) {
            for (PropertyReference r : references)
                r.encode(p);
        } else if (index > references.size()) {
            throw invalidArrayIndex();
        } else {
            references.get(index - 1).encode(p);
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        if (propid != PROP_LOG_DEVICE_OBJECT_PROPERTY) {
            super.decodeProperty(p, propid, index, priority);
        } else if (index < 0) {
            List<PropertyReference> list = new ArrayList<>();
            while (p.hasMore())
                list.add(PropertyReference.decode(p));
            references = list;
        } else if (index == 0 || index > references.size()) {
            // Index 0 reads as the list size but cannot be written, so the list grows or shrinks
            // only through a whole-array write.
            throw invalidArrayIndex();
        } else {
            references.set(index - 1, PropertyReference.decode(p));
        }
    }

    @Override
    public synchronized void loadProperties(Properties props) {
        super.loadProperties(props);
        String refs = getSetting(props, "Log_Object_Properties", null);
        // Without the setting, the current list is kept; a value such as "5:1/85,5:9/85" yields
        // two references, and blank entries are skipped.
        if (refs != null) {
            references = new ArrayList<>();
            for (String r : refs.split(","))
                if (!r.trim().isEmpty())
                    references.add(PropertyReference.parse(r));
        }
    }

    @Override
    public synchronized void saveProperties(Properties props) {
        super.saveProperties(props);
        List<String> refs = new ArrayList<>();
        for (PropertyReference r : references)
            refs.add(r.toString());
        // Each reference is stored through its toString, joined by commas, which is the form
        // loadProperties splits and parses.
        props.setProperty(key("Log_Object_Properties"), String.join(",", refs));
    }
}
