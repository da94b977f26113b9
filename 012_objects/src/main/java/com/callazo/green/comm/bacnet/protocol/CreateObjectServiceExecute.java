/*
 * Carries out CreateObject for file objects only. The request's object specifier and its optional
 * initial values are decoded first, and the refusal checks follow. Then, under the device's lock,
 * an instance is chosen or checked, and the backing file is made. Each initial value is written
 * through the WriteProperty code, and only after all of them succeed is the object added to the
 * device. The new object's identifier is returned as the ComplexACK data.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.objects.FileObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CreateObject (clause 15.3) for file objects, kept as files in the directory set with
 * setFilePath: [0] { [0] object type or [1] object identifier }, [1] { initial values:
 * [0] property, [1] index, [2] { value }, [3] priority ... } (optional). Given only a type, the
 * lowest free instance from 1 is taken. The object name among the initial values names the file
 * ("&lt;name&gt;_File_&lt;instance&gt;.bin", "Created" when none is given). Answered with the
 * new object's identifier. Other object types, or no directory set, are refused with
 * dynamic-creation-not-supported.
 */
public class CreateObjectServiceExecute implements IBACnetServiceExecutor {
    /**
     * Object type 10 is the standard's file object type.
     */
    private static final int FILE_TYPE = 10;
    private volatile String filePath;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Index and priority stay -1 when the request leaves them out.
     */
    private static final class InitialValue {
        int propid;
        int index;
        int priority;
        ASNBuffer value;
    }

    @Override
    public ASNBuffer execute(BACnetServer server, BACnetPacket request) throws CommException {
        ASNBuffer in = request.getAsnBuffer();
        in.decodeOpen(0);
        int type;
        int instance = -1;
        if (in.isContext(0)) {
            type = in.decodeEnumerated(0);
        } else {
            int objid = in.decodeObjectId(1);
            type = BACnet.getObjidType(objid);
            // The low 22 bits of an identifier are its instance. For example, file 5 is (10 << 22)
            // | 5, and masking gives 5.
            instance = objid & 0x3FFFFF;
        }
        in.decodeClose(0);
        List<InitialValue> values = new ArrayList<>();
        String name = "Created";
        if (in.isOpen(1)) {
            in.decodeOpen(1);
            while (!in.isClose(1)) {
                InitialValue v = new InitialValue();
                v.propid = in.decodeEnumerated(0);
                v.index = in.isContext(1) ? in.decodeUnsigned(1) : -1;
                in.decodeOpen(2);
                // Takes the raw encoded value up to the closing tag [2], so it can be decoded
                // later by the target property.
                v.value = in.extractUntilClose(2);
                v.priority = in.isContext(3) ? in.decodeUnsigned(3) : -1;
                // The object name is used for the file name instead of being written as a
                // property; if it is given more than once, the last one counts.
                if (v.propid == BACnetObjectEx.PROP_OBJECT_NAME)
                    name = new ASNBuffer(v.value.getData()).decodeCharacterString(-1);
                else
                    values.add(v);
            }
            in.decodeClose(1);
        }

        String path = filePath;
        // These refusals come only after the whole request has been decoded, so a malformed
        // request fails in decoding instead.
        if (type != FILE_TYPE || path == null)
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_DYNAMIC_CREATION_NOT_SUPPORTED,
                    "Cannot create objects of type " + type);
        // A name holding a path separator could place the file outside the directory, so it is
        // refused.
        if (name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0)
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_OTHER,
                    "Invalid object name " + name);
        BACnetDeviceSpec device = server.getDevice();
        FileObject created;
        // The lock makes the choice of instance and the addition of the object one step, so two
        // concurrent creates cannot take the same instance.
        synchronized (device) {
            if (instance < 0) {
                // Searches upward from 1. For example, with files 1 and 2 present, instance 3 is
                // taken.
                instance = 1;
                while (device.getLocalObject(BACnet.makeObjid(type, instance)) != null)
                    instance++;
            } else if (device.getLocalObject(BACnet.makeObjid(type, instance)) != null) {
                throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_OBJECT_IDENTIFIER_ALREADY_EXISTS,
                        null, -1, BACnet.makeObjid(type, instance), -1, -1, -1);
            }
            created = new FileObject(path, name, instance);
            // Remembered so that a failed initial value deletes only a file this call made, never
            // one that was already there.
            boolean existed = created.getFile().exists();
            try {
                created.init();
            } catch (IOException e) {
                throw new BACnetErrorException(BACnetErrorException.ERROR_RESOURCES, BACnetErrorException.ERROR_OTHER,
                        "Cannot make " + created.getFile() + ": " + e.getMessage());
            }
            try {
                for (InitialValue v : values)
                    WritePropertyServiceExecute.write(created, new BACnetPacket(request.getSource(), 0, v.value), v.propid, v.index, v.priority);
            } catch (CommException e) {
                if (!existed)
                    created.getFile().delete();
                throw e;
            }
            // The object becomes reachable only once every initial value has been stored.
            device.addLocalObject(created);
        }
        ASNBuffer ack = new ASNBuffer(8);
        ack.encodeObjectId(-1, created.getObjid());
        return ack;
    }
}
