// Stand-in part: the file, device management and clock services of the BACnet/IP field device stand-in.
package com.callazo.stubs.bacnetdevice;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The services of the device stand-in that keep files and the device's own state: AtomicReadFile
 * and AtomicWriteFile by stream access on its file objects, ReinitializeDevice (with an optional
 * password; the states asked for are kept; a restart ends a disabled communication),
 * DeviceCommunicationControl (a disabled device takes nothing but that and ReinitializeDevice
 * until the time given runs out), and TimeSynchronization / UTC-TimeSynchronization,
 * which set the device's clock (its local-date and local-time properties, as of the sync).
 */
public class FieldServices {
    static final int FILE_TYPE = 10;
    static final int PROP_FILE_SIZE = 42;
    static final int PROP_LOCAL_DATE = 56;
    static final int PROP_LOCAL_TIME = 57;
    static final int PROP_MODIFICATION_DATE = 71;
    static final int PROP_UTC_OFFSET = 119;

    /** A refusal with an Error-PDU of this class and code. */
    static final class Refused extends Exception {
        final int errorClass, errorCode;

        Refused(int errorClass, int errorCode) {
            super(null, null, false, false);
            this.errorClass = errorClass;
            this.errorCode = errorCode;
        }
    }

    private final BACnetDeviceStandIn device;
    private final Map<Integer, byte[]> files = new LinkedHashMap<>();
    private final List<Integer> reinitializations = new ArrayList<>();
    private String password = "";
    private volatile String lastTimeSync;

    FieldServices(BACnetDeviceStandIn device) {
        this.device = device;
    }

    /** Whether the confirmed service is one of these. */
    static boolean handlesConfirmed(int service) {
        return service == 6 || service == 7 || service == 17 || service == 20;
    }

    /** When DeviceCommunicationControl last disabled the device, until when (ms); 0 while it communicates. */
    private volatile long disabledUntil;

    /**
     * Whether the device takes the request: any while it communicates; only
     * DeviceCommunicationControl (17) and ReinitializeDevice (20) while it is disabled.
     * @param confirmedService the confirmed service choice; -1 for an unconfirmed request
     */
    boolean accepts(int confirmedService) {
        if (disabledUntil != 0 && System.currentTimeMillis() >= disabledUntil)
            disabledUntil = 0;
        return disabledUntil == 0 || confirmedService == 17 || confirmedService == 20;
    }

    /** Adds a file object with its contents, modified now. */
    public synchronized void addFile(int instance, String name, byte[] contents) {
        int objid = BACnetDeviceStandIn.objid(FILE_TYPE, instance);
        device.addObject(objid, name);
        device.setReadOnly(objid, PROP_FILE_SIZE);
        device.setReadOnly(objid, PROP_MODIFICATION_DATE);
        store(objid, contents);
    }

    /** The file's contents; null when there is no such file. */
    public synchronized byte[] getFile(int instance) {
        byte[] c = files.get(BACnetDeviceStandIn.objid(FILE_TYPE, instance));
        return c == null ? null : c.clone();
    }

    public synchronized void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    /** The reinitialized-device states asked for, in order (0 cold start, 1 warm start, ...). */
    public synchronized List<Integer> getReinitializations() {
        return new ArrayList<>(reinitializations);
    }

    /** The date and time of the last time sync as "yyyy-mm-dd hh:mm:ss" (with " UTC" for a UTC sync); null before any. */
    public String getLastTimeSync() {
        return lastTimeSync;
    }

    private void store(int objid, byte[] contents) {
        files.put(objid, contents);
        device.setProperty(objid, PROP_FILE_SIZE, BACnetDeviceStandIn.encoded(b -> b.encodeUnsigned(-1, contents.length)));
        Calendar now = new GregorianCalendar();
        device.setProperty(objid, PROP_MODIFICATION_DATE, BACnetDeviceStandIn.encoded(b -> {
            b.encodeDate(-1, date(now), 4);
            b.encodeTime(-1, time(now), 4);
        }));
    }

    private static byte[] date(Calendar c) {
        int dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // Monday 1 .. Sunday 7
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 1900), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH), (byte) dow};
    }

    private static byte[] time(Calendar c) {
        return new byte[]{(byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND), (byte) (c.get(Calendar.MILLISECOND) / 10)};
    }

    /** Carries out the confirmed service; true when the answer is a ComplexACK (written to ack). */
    synchronized boolean confirmed(int service, ASNBuffer in, ASNBuffer ack) throws CommException, Refused {
        switch (service) {
            case 6:
                readFile(in, ack);
                return true;
            case 7:
                writeFile(in, ack);
                return true;
            case 17:
                communicationControl(in);
                return false;
            default:
                reinitialize(in);
                return false;
        }
    }

    /**
     * Whether the write is a File_Size write that shortens a file (0 empties it); the file is
     * then cut to that size. A longer size is refused like any write of the read-only property.
     */
    synchronized boolean truncates(int objid, int propid, byte[] value) throws CommException {
        byte[] c = files.get(objid);
        if (c == null || propid != PROP_FILE_SIZE)
            return false;
        int size = new ASNBuffer(value).decodeUnsigned(-1);
        if (size < 0 || size > c.length)
            return false;
        store(objid, Arrays.copyOf(c, size));
        return true;
    }

        private byte[] fileOf(int objid) throws Refused {
        if (objid >>> 22 != FILE_TYPE)
            throw new Refused(1, 36); // object, unsupported-object-type
        byte[] c = files.get(objid);
        if (c == null)
            throw new Refused(1, 31); // object, unknown-object
        return c;
    }

    private void readFile(ASNBuffer in, ASNBuffer ack) throws CommException, Refused {
        byte[] c = fileOf(in.decodeObjectId(-1));
        if (!in.isOpen(0))
            throw new Refused(5, 10); // services, invalid-file-access-method
        in.decodeOpen(0);
        int start = in.decodeInteger(-1);
        int count = in.decodeUnsigned(-1);
        in.decodeClose(0);
        if (start < 0 || start > c.length)
            throw new Refused(5, 11); // services, invalid-file-start-position
        int end = Math.min(c.length, start + count);
        byte[] part = Arrays.copyOfRange(c, start, end);
        ack.encodeBoolean(-1, end == c.length);
        ack.encodeOpen(0);
        ack.encodeInteger(-1, start);
        ack.encodeOctetString(-1, part, part.length);
        ack.encodeClose(0);
    }

    private void writeFile(ASNBuffer in, ASNBuffer ack) throws CommException, Refused {
        int objid = in.decodeObjectId(-1);
        byte[] c = fileOf(objid);
        if (!in.isOpen(0))
            throw new Refused(5, 10);
        in.decodeOpen(0);
        int start = in.decodeInteger(-1);
        byte[] data = in.decodeOctetString(-1);
        in.decodeClose(0);
        if (start == -1)
            start = c.length;
        if (start < 0 || start > c.length)
            throw new Refused(5, 11);
        byte[] n = Arrays.copyOf(c, Math.max(c.length, start + data.length));
        System.arraycopy(data, 0, n, start, data.length);
        store(objid, n);
        ack.encodeInteger(0, start);
    }

    private void reinitialize(ASNBuffer in) throws CommException, Refused {
        int state = in.decodeEnumerated(0);
        String given = in.isContext(1) ? in.decodeCharacterString(1) : "";
        if (!password.isEmpty() && !password.equals(given))
            throw new Refused(4, 26); // security, password-failure
        if (state > 7)
            throw new Refused(5, 0); // services, other
        reinitializations.add(state);
        disabledUntil = 0; // a restarted device communicates again
    }

    /** DeviceCommunicationControl: [0] minutes (optional), [1] 0 enable / 1 disable / 2 disable initiation, [2] password. */
    private void communicationControl(ASNBuffer in) throws CommException, Refused {
        int minutes = in.isContext(0) ? in.decodeUnsigned(0) : 0;
        int value = in.decodeEnumerated(1);
        String given = in.isContext(2) ? in.decodeCharacterString(2) : "";
        if (!password.isEmpty() && !password.equals(given))
            throw new Refused(4, 26); // security, password-failure
        if (value > 2)
            throw new Refused(5, 0);
        // disable initiation changes nothing here: the device starts no requests of its own
        if (value == 0)
            disabledUntil = 0;
        else if (value == 1)
            disabledUntil = minutes > 0 ? System.currentTimeMillis() + minutes * 60000L : Long.MAX_VALUE;
    }

    /** TimeSynchronization (6) or UTC-TimeSynchronization (9): date and time with application tags. */
    void timeSync(int service, ASNBuffer in) throws CommException {
        byte[] d = in.decodeDate(-1);
        byte[] t = in.decodeTime(-1);
        device.setProperty(device.getDeviceId(), PROP_LOCAL_DATE, BACnetDeviceStandIn.encoded(b -> b.encodeDate(-1, d, 4)));
        device.setProperty(device.getDeviceId(), PROP_LOCAL_TIME, BACnetDeviceStandIn.encoded(b -> b.encodeTime(-1, t, 4)));
        lastTimeSync = String.format("%04d-%02d-%02d %02d:%02d:%02d%s", (d[0] & 0xFF) + 1900, d[1], d[2], t[0], t[1], t[2],
                service == 9 ? " UTC" : "");
    }
}
