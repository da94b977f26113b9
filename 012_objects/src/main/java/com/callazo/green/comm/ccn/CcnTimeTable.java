package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The time table of a CCN device: its clock, as the points DATE (yyyy-MM-dd) and TIME (HH:mm:ss).
 */
public class CcnTimeTable extends CcnTable {
    public static final int TYPE = 0x21;

    CcnTimeTable(CcnServiceHelper helper, int bus, int element, int type, int instance, String name) {
        super(helper, bus, element, type, instance, name);
    }

    /** @throws CJException when the device's date or time cannot be read */
    public Date getTimeStamp() throws CJException {
        uploadTable();
        String stamp = valueOf("DATE") + " " + valueOf("TIME");
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stamp);
        } catch (ParseException e) {
            throw new CJException("The device's time \"" + stamp + "\" cannot be read", e);
        }
    }
}
