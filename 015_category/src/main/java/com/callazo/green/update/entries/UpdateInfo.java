package com.callazo.green.update.entries;

import com.callazo.green.update.UpdateType;

/**
 * One update that was applied to the system: its file, its kind, when it was made and applied,
 * and its notes.
 */
public class UpdateInfo {
    private final String fileName;
    private final UpdateType type;
    private final String createdDate;
    private final String dateApplied;
    private final String notes;

    public UpdateInfo(String fileName, UpdateType type, String createdDate, String dateApplied, String notes) {
        this.fileName = fileName;
        this.type = type;
        this.createdDate = createdDate;
        this.dateApplied = dateApplied;
        this.notes = notes;
    }

    public String getFileName() {
        return fileName;
    }

    public UpdateType getType() {
        return type;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getDateApplied() {
        return dateApplied;
    }

    public String getNotes() {
        return notes;
    }
}
