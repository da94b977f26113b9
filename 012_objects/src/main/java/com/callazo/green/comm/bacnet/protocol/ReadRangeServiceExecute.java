/*
 * Serves a ReadRange request from a list that the target object offers as range items, each with
 * its encoded octets, a sequence number and a time. The list is fetched under the object's lock.
 * The requested range then narrows it to a first and last position, by position, by sequence
 * number or by time, and window turns a reference and a signed count into those bounds. The chosen
 * items go into the answer raw, together with the result flags and the count.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * ReadRange (clause 15.8): [0] object, [1] property, [2] array index (optional), then the range:
 * [3] { reference index, count } by position, [6] { reference sequence number, count } by
 * sequence number, [7] { date, time, count } by time, or none for every item. A negative count
 * reads the items before the reference. Answered with [0] object, [1] property, [2] index,
 * [3] result flags (first item, last item, more items), [4] item count, [5] { items } and, for
 * reads by sequence number or time, [6] the first item's sequence number.
 */
public class ReadRangeServiceExecute implements IBACnetServiceExecutor {
    @Override
    public ASNBuffer execute(BACnetServer server, BACnetPacket request) throws CommException {
        ASNBuffer in = request.getAsnBuffer();
        int objid = in.decodeObjectId(0);
        int propid = in.decodeEnumerated(1);
        int index = in.isContext(2) ? in.decodeUnsigned(2) : -1;
        IBACnetObject obj = server.getObject(objid);
        // Only BACnetObjectEx objects offer range items; any other object is refused with
        // service-request-denied.
        if (!(obj instanceof BACnetObjectEx))
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED, "No list on this object");
        List<BACnetObjectEx.RangeItem> items;
        synchronized (obj) {
            items = ((BACnetObjectEx) obj).getRangeItems(propid, index);
        }

        // With no range block the whole list is read; an empty list gives last -1 and so no items.
        int first = 0;      // position of the first item asked, 0-based
        int last = items.size() - 1;
        boolean withSequence = false;
        if (in.isOpen(3)) {
            in.decodeOpen(3);
            long ref = in.decodeUnsignedAsLong(-1);
            int count = in.decodeInteger(-1);
            in.decodeClose(3);
            // The reference index is 1-based. For example, reference 1 with count 3 on 10 items
            // becomes window(0, 3, 10), positions 0 to 2. A reference of 0 becomes -1 and gives no
            // items.
            int[] r = window((int) ref - 1, count, items.size());
            first = r[0];
            last = r[1];
        } else if (in.isOpen(6)) {
            in.decodeOpen(6);
            long ref = in.decodeUnsignedAsLong(-1);
            int count = in.decodeInteger(-1);
            in.decodeClose(6);
            withSequence = true;
            int pos = -1;
            // There is no break, so the last matching item wins; no match leaves pos at -1 and
            // gives an empty result.
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).sequenceNumber == ref)
                    pos = i;
            int[] r = pos < 0 ? new int[]{0, -1} : window(pos, count, items.size());
            first = r[0];
            last = r[1];
        } else if (in.isOpen(7)) {
            in.decodeOpen(7);
            CJDateContent date = new CJDateContent();
            date.fromASN(in.decodeDate(-1));
            CJTimeContent time = new CJTimeContent();
            time.fromASN(in.decodeTime(-1));
            int count = in.decodeInteger(-1);
            in.decodeClose(7);
            withSequence = true;
            long ref = toMillis(date, time);
            int pos = -1;
            // A positive count starts at the first item strictly after the reference time. A
            // negative count starts at the last item before it and skips items whose time is
            // negative.
            if (count > 0) {
                for (int i = 0; i < items.size() && pos < 0; i++)
                    if (items.get(i).time > ref)
                        pos = i;
            } else {
                for (int i = items.size() - 1; i >= 0 && pos < 0; i--)
                    if (items.get(i).time >= 0 && items.get(i).time < ref)
                        pos = i;
            }
            int[] r = pos < 0 || count == 0 ? new int[]{0, -1} : window(pos, count, items.size());
            first = r[0];
            last = r[1];
        }

        List<BACnetObjectEx.RangeItem> chosen = first <= last ? items.subList(first, last + 1) : new ArrayList<>();
        BACnetPacket ack = new BACnetPacket(request.getSource(), request.getServiceChoice(), new ASNBuffer(256));
        ack.encodeObjectId(0, obj.getObjid());
        ack.encodeEnumerated(1, propid);
        if (index >= 0)
            ack.encodeUnsigned(2, index);
        boolean any = !chosen.isEmpty();
        // For example, positions 3 to 5 of 10 items give false, false, true; when nothing is
        // chosen all three flags are false.
        ack.encodeBitString(3, new boolean[]{any && first == 0, any && last == items.size() - 1,
                any ? first > 0 || last < items.size() - 1 : false});
        ack.encodeUnsigned(4, chosen.size());
        ack.encodeOpen(5);
        for (BACnetObjectEx.RangeItem item : chosen)
            ack.encodeRaw(item.encoded);
        ack.encodeClose(5);
        // This is written straight into the ack's buffer, after the closing [5].
        if (withSequence && any)
            ack.getAsnBuffer().encodeUnsignedAsLong(6, chosen.get(0).sequenceNumber);
        return ack.getAsnBuffer();
    }

    /** The first and last position of count items from the reference (backwards when negative). */
    private static int[] window(int ref, int count, int size) {
        if (ref < 0 || ref >= size || count == 0)
            return new int[]{0, -1};
        if (count > 0)
            return new int[]{ref, Math.min(size - 1, ref + count - 1)};
        return new int[]{Math.max(0, ref + count + 1), ref};
    }

    /**
     * Uses the default time zone. clear() zeroes every field first, the 1-based month becomes
     * Calendar's 0-based month, and hundredths become milliseconds.
     */
    static long toMillis(CJDateContent date, CJTimeContent time) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(date.year, date.month - 1, date.day, time.hour, time.minute, time.second);
        c.set(Calendar.MILLISECOND, time.hundred * 10);
        return c.getTimeInMillis();
    }
}
