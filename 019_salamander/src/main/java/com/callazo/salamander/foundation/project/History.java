package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.List;

/**
 * The change history of a project: one entry per change, stamped with the current user's name.
 */
public class History {
    private final List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
    private String userName = "Guest";

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** Records a change by the current user, now. */
    public HistoryEntry addEntry(String sourcePage, String messageReference, List paramList) {
        HistoryEntry entry = new HistoryEntry(userName, sourcePage, messageReference, paramList);
        entries.add(entry);
        return entry;
    }

    /** Adds an entry as read from a project file. */
    public void addEntry(HistoryEntry entry) {
        entries.add(entry);
    }

    public List<HistoryEntry> getEntries() {
        return entries;
    }
}
