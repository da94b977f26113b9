package com.callazo.green.core.data;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.LanguageManager;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * A node whose value is a date, "year-month-day (day of week)" as CJDateContent writes it, 0
 * meaning "any" (its node type's data type is DATE).
 */
public class CoreDateNode extends CoreNode {
    CoreDateNode(CoreDataSession session, String path) {
        super(session, path);
    }

    /** The date of the value; parts that are missing or no number are 0 ("any"). */
    public CJDateContent getValue() {
        String[] parts = super.getValueString().trim().split("[-() ]+");
        int[] fields = new int[4];
        for (int i = 0; i < fields.length && i < parts.length; i++) {
            try {
                fields[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                fields[i] = 0;
            }
        }
        return new CJDateContent(fields[0], fields[1], fields[2], fields[3]);
    }

    /**
     * The date as the system's locale writes it; a date with "any" year, month or day (or a
     * month or day the calendar has not) as its value is kept.
     */
    @Override
    public String getValueString() {
        CJDateContent d = getValue();
        if (d.year <= 0 || d.month < 1 || d.month > 12 || d.day < 1 || d.day > 31)
            return super.getValueString();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(d.year, d.month - 1, d.day);
        if (calendar.get(Calendar.DAY_OF_MONTH) != d.day)
            return super.getValueString();
        return DateFormat.getDateInstance(DateFormat.MEDIUM, LanguageManager.getSystemLocale()).format(calendar.getTime());
    }
}
