package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.Properties;

/**
 * The trend log object (type 20): logs one property of an object of this device; see
 * {@link LogBufferObject}. A record is [0] { date, time } [1] { log datum }, the datum a value
 * tag ([1] boolean .. [7] null, [10] any) or [8] the failure to read it. Settings also:
 * Log_Object_Property ("type:instance/property", default AI 1 present value).
 */
public class TrendObject extends LogBufferObject {
    private PropertyReference reference = new PropertyReference(BACnet.makeObjid(0, 1), 85, -1);

    public TrendObject(int instance) {
        super(20, instance);
    }

    @Override
    protected void encodeLogData(BACnetPacket p) {
        p.encodeOpen(1);
        try {
            encodeDatum(p, reference.read(device), 1, 10);
        } catch (CommException e) {
            encodeFailure(p, 8, e);
        }
        p.encodeClose(1);
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        if (propid == PROP_LOG_DEVICE_OBJECT_PROPERTY) {
            checkScalar(propid, index);
            reference.encode(p);
        } else {
            super.encodeProperty(p, propid, index);
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        if (propid == PROP_LOG_DEVICE_OBJECT_PROPERTY) {
            checkScalar(propid, index);
            reference = PropertyReference.decode(p);
        } else {
            super.decodeProperty(p, propid, index, priority);
        }
    }

    @Override
    public synchronized void loadProperties(Properties props) {
        super.loadProperties(props);
        String ref = getSetting(props, "Log_Object_Property", null);
        if (ref != null)
            reference = PropertyReference.parse(ref);
    }

    @Override
    public synchronized void saveProperties(Properties props) {
        super.saveProperties(props);
        props.setProperty(key("Log_Object_Property"), reference.toString());
    }
}
