package com.callazo.green.core.field;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAnyType;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DataType;

/**
 * Turns a node's value into BACnet encoded data and back, by the node's data type (1 boolean,
 * 3 unsigned, 4 signed, 5 real, 6 double, 7 octet string, 8 character string, 9 enumerated,
 * 10 date, 11 time, 12 object identifier).
 */
public class ASNCoder {
    private static final ASNCoder CODER = new ASNCoder();
    /** The BACnet application data type of each node data type (see BACnetAnyType); -1 for none. */
    private static final int[] APPLICATION_TYPE = {-1, 1, -1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12};

    private ASNCoder() {
    }

    public static ASNCoder getCoder() {
        return CODER;
    }

    /** Writes the node's value with the application tag of its data type. */
    public void encode(CoreNode node, ASNBuffer buffer) throws CJException {
        int dataType = DataType.getDataType(node);
        int type = dataType >= 0 && dataType < APPLICATION_TYPE.length ? APPLICATION_TYPE[dataType] : -1;
        if (type < 0)
            throw new CJException("No BACnet encoding for data type " + dataType + " of " + node.getPath());
        try {
            if (type == 12)
                buffer.encodeObjectId(-1, com.callazo.green.core.comm.RPUtility.parseObjectId(node.getValueString()));
            else
                buffer.encodeAny(-1, new BACnetAnyType(node.getValueString(), type));
        } catch (CommException e) {
            throw new CJException("Cannot encode " + node.getPath() + ": " + e.getMessage(), e);
        }
    }

    /** Sets the node's value to the application-tagged values in the buffer, as text. */
    public void decode(CoreNode node, ASNBuffer buffer) throws CJException {
        String text = BACnetDebug.tsValues(buffer);
        if (text.endsWith(" ?"))
            throw new CJException("Cannot decode the data for " + node.getPath() + ": " + text);
        node.setValueString(text);
    }
}
