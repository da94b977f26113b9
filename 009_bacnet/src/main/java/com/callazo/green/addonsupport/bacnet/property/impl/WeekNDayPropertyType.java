package com.callazo.green.addonsupport.bacnet.property.impl;

import com.callazo.green.addonsupport.bacnet.data.BACnetWeekNDay;
import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.WeekRule;
import com.callazo.green.addonsupport.bacnet.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.property.PrimitivePropertyType;
import com.callazo.green.comm.CommException;

public class WeekNDayPropertyType extends PrimitivePropertyType<BACnetWeekNDay> {

    /**
     * Single shared instance. The constructor is private, so all callers use this one.
     */
    public static final WeekNDayPropertyType instance = new WeekNDayPropertyType();

    private WeekNDayPropertyType() {
    }

    @Override
    public BACnetWeekNDay decodePrimitive(DecodingContext decode) throws CommException {
        return fromASN(decode.octetString());
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetWeekNDay value) throws CommException {
        encode.octetString(toASN(value));
    }

    /**
     * Expects at least three octets, in the order month, week, day. A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    private BACnetWeekNDay fromASN(byte[] bytes) {
        // An 0xff octet becomes 0 here, so both 0 and 0xff decode as ANY below.
        int intMonth = (bytes[0]&0xff)!=0xff?bytes[0]:0;
        MonthRule monthRule = MonthRule.FIXED;
        if (intMonth==0) {
            monthRule = MonthRule.ANY;
            intMonth = 1; //Might as well use a real month value to initialize this thing
        }
        else if(intMonth==0x0e) {
            monthRule = MonthRule.EVEN;
            intMonth = 1; //Might as well use a real month value to initialize this thing
        }
        else if(intMonth==0x0d) {
            monthRule = MonthRule.ODD;
            intMonth = 1; //Might as well use a real month value to initialize this thing
        }

        int intWeek = (bytes[1]&0xff)!=0xff?bytes[1]:0;
        WeekRule weekRule = WeekRule.FIXED;
        if (intWeek==0) {
            weekRule = WeekRule.ANY;
            intWeek = 1; //Might as well use a real week value to initialize this thing
        }
        else if (intWeek==0x06) {
            // Week 6 is read as LAST rather than as a fixed week number, and getWeekByte writes
            // LAST back as 6.
            weekRule = WeekRule.LAST;
            intWeek = 1; //Might as well use a real week value to initialize this thing
        }

        int intDaOfWeek = (bytes[2]&0xff)!=0xff?bytes[2]:0;
        AnyRule dayOfWeekRule = AnyRule.FIXED;
        if (intDaOfWeek==0) {
            dayOfWeekRule = AnyRule.ANY;
            intDaOfWeek = 1;  //Might as well use a real day value to initialize this thing
        }

        return new BACnetWeekNDay(monthRule,intMonth,weekRule,intWeek,dayOfWeekRule, DayOfWeek.getForNum(intDaOfWeek));
    }

    private byte[] toASN(BACnetWeekNDay value) {
        // The octet order must match what fromASN reads: month, week, day.
        return new byte[]{getMonthByte(value),getWeekByte(value),getDayOfWeekByte(value)};
    }

    private byte getMonthByte(BACnetWeekNDay value) {
        switch (value.getMonthRule()) {
            case ODD: return 0x0d;
            case EVEN: return 0x0e;
            // -1 is the byte 0xff, which fromASN reads back as ANY. The placeholder number set
            // during decoding is not written.
            case ANY: return -1;
            case FIXED: return (byte)value.getMonthNumber();
        }
        // Reached only if the rule enum gains a constant that is not handled above.
        throw new IllegalArgumentException("Unhandled rule of " + value.getMonthRule());
    }

    private byte getWeekByte(BACnetWeekNDay value) {
        switch (value.getWeekRule()) {
            case ANY: return -1;
            case FIXED: return (byte)value.getWeekNumber();
            case LAST: return 0x06;
        }
        throw new IllegalArgumentException("Unhandled rule of " + value.getWeekRule());
    }

    private byte getDayOfWeekByte(BACnetWeekNDay value) {
        switch(value.getDayOfWeekRule()) {
            case ANY: return -1;
            case FIXED: return (byte) value.getDayOfWeek().getNum();
        }
        throw new IllegalArgumentException("Unhandled rule of " + value.getDayOfWeekRule());
    }


}
