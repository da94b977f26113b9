package com.callazo.green.toolscommon.revision;

import java.util.Calendar;

/**
 * One save of a file: when it was made and by which user of the machine.
 */
public class Revision {
    private final Calendar date;
    private final String user;

    /** A revision made now by the user running the program. */
    public Revision() {
        this(Calendar.getInstance(), System.getProperty("user.name", ""));
    }

    public Revision(Calendar date, String user) {
        this.date = date;
        this.user = user == null ? "" : user;
    }

    public Calendar getDate() {
        return date;
    }

    public String getUser() {
        return user;
    }
}
