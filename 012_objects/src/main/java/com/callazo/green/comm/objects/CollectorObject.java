/*
 * Serves a proprietary object whose present value is an array built live from other properties of
 * the same device, with one entry per member reference. encodeProperty answers array index 0 with
 * the count, a positive index with one entry, and a negative index with the whole array. Members
 * change only when the whole list is written or when settings are loaded, and saveProperties
 * writes them in the comma-separated form that loadProperties parses.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The collector object (proprietary type 771): it gathers the values of several properties of
 * this device's objects into one. Property 132 is the array of the references it collects,
 * property 85 (present value) the array of their current values, read when asked; a reference
 * that cannot be read gives a null. Settings: Members (references "type:instance/property",
 * comma separated).
 */
public class CollectorObject extends BACnetObjectEx {
    public static final int PROP_PRESENT_VALUE = 85;
    public static final int PROP_MEMBERS = 132;

    private List<PropertyReference> members = new ArrayList<>();

    public CollectorObject(int instance) {
        super(771, instance);
    }

    @Override
    public short[] getRequiredPropids() {
        return new short[]{PROP_OBJECT_IDENTIFIER, PROP_OBJECT_NAME, PROP_OBJECT_TYPE, PROP_PRESENT_VALUE, PROP_MEMBERS};
    }

    /**
     * If one member cannot be read, its slot holds null instead of failing the whole answer, so
     * the array keeps one entry per member.
     */
    private void encodeValue(BACnetPacket p, PropertyReference r) {
        try {
            p.encodeRaw(r.read(device));
        } catch (CommException e) {
            p.encodeNull(-1);
        }
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        if (propid != PROP_PRESENT_VALUE && propid != PROP_MEMBERS) {
            super.encodeProperty(p, propid, index);
        } else if (index == 0) {
            p.encodeUnsigned(-1, members.size());
        } else if (index > members.size()) {
            throw invalidArrayIndex();
        } else if (index > 0) {
            if (propid == PROP_MEMBERS)
                members.get(index - 1).encode(p);
            else
                encodeValue(p, members.get(index - 1));
        } else {
            for (PropertyReference r : members) {
                if (propid == PROP_MEMBERS)
                    r.encode(p);
                else
                    encodeValue(p, r);
            }
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        if (propid == PROP_MEMBERS) {
            // Only the whole list may be written. The new list is built apart and swapped in after
            // the last entry decodes, so a decode that throws leaves the old members.
            if (index >= 0)
                throw writeAccessDenied(propid, index);
            List<PropertyReference> list = new ArrayList<>();
            while (p.hasMore())
                list.add(PropertyReference.decode(p));
            members = list;
        } else if (propid == PROP_PRESENT_VALUE) {
            throw writeAccessDenied(propid, index);
        } else {
            super.decodeProperty(p, propid, index, priority);
        }
    }

    @Override
    public synchronized void loadProperties(Properties props) {
        super.loadProperties(props);
        String m = getSetting(props, "Members", null);
        // Without a Members setting the current list is kept. Blank entries are skipped, so
        // "0:1/85,,3:2/85" gives two members.
        if (m != null) {
            members = new ArrayList<>();
            for (String r : m.split(","))
                if (!r.trim().isEmpty())
                    members.add(PropertyReference.parse(r));
        }
    }

    @Override
    public synchronized void saveProperties(Properties props) {
        super.saveProperties(props);
        List<String> refs = new ArrayList<>();
        for (PropertyReference r : members)
            refs.add(r.toString());
        // An empty list is saved as an empty string, which loadProperties reads back as an empty
        // list.
        props.setProperty(key("Members"), String.join(",", refs));
    }
}
