/*
 * Keeps a control program's change stamps as separate fields, each set and read on its own with no
 * checks linking them. The constructor gives all five dates one shared instant, so a new program's
 * creation and change times start out equal. Each date getter wraps the stored Date in a new
 * Calendar through toCalendar, so changing a returned Calendar leaves the stored date alone. A
 * Date passed to a setter is kept as the same object.
 */
package com.callazo.logicbuilder.foundation;

import java.util.Calendar;
import java.util.Date;

/**
 * The version stamps of a control program: when its structure, properties, property pages and
 * file last changed, which builder versions created and last changed it, and the file format
 * version it was read in and last saved in. A new program is stamped with the time it was made.
 * Dates are set as Dates and handed out as new Calendars.
 */
public class VersionInfo {
    private Date structureModifiedDate;
    private Date propertyModifiedDate;
    private Date propertyPageModifiedDate;
    private Date fileCreationDate;
    private Date fileModifiedDate;
    /**
     * The four version numbers start at 0 and the prerelease flag at false; the constructor leaves
     * them so, and only their setters change them.
     */
    private float creationLogicBuilderVersion;
    private float modifiedLogicBuilderVersion;
    private float fileFormatVersion;
    private float lastSavedFileFormatVersion;
    private boolean prereleaseVersion;

    public VersionInfo() {
        // The clock is read once so all five stamps match to the millisecond; separate new Date()
        // calls could differ between fields.
        Date now = new Date();
        structureModifiedDate = now;
        propertyModifiedDate = now;
        propertyPageModifiedDate = now;
        fileCreationDate = now;
        fileModifiedDate = now;
    }

    public Calendar getStructureModifiedDate() { return toCalendar(structureModifiedDate); }

    public void setStructureModifiedDate(Date structureModifiedDate) { this.structureModifiedDate = structureModifiedDate; }

    public Calendar getPropertyModifiedDate() { return toCalendar(propertyModifiedDate); }

    public void setPropertyModifiedDate(Date propertyModifiedDate) { this.propertyModifiedDate = propertyModifiedDate; }

    public Calendar getPropertyPageModifiedDate() { return toCalendar(propertyPageModifiedDate); }

    public void setPropertyPageModifiedDate(Date propertyPageModifiedDate) { this.propertyPageModifiedDate = propertyPageModifiedDate; }

    public Calendar getFileCreationDate() { return toCalendar(fileCreationDate); }

    public void setFileCreationDate(Date fileCreationDate) { this.fileCreationDate = fileCreationDate; }

    public Calendar getFileModifiedDate() { return toCalendar(fileModifiedDate); }

    public void setFileModifiedDate(Date fileModifiedDate) { this.fileModifiedDate = fileModifiedDate; }

    public float getCreationLogicBuilderVersion() { return creationLogicBuilderVersion; }

    public void setCreationLogicBuilderVersion(float creationLogicBuilderVersion) { this.creationLogicBuilderVersion = creationLogicBuilderVersion; }

    public float getModifiedLogicBuilderVersion() { return modifiedLogicBuilderVersion; }

    public void setModifiedLogicBuilderVersion(float modifiedLogicBuilderVersion) { this.modifiedLogicBuilderVersion = modifiedLogicBuilderVersion; }

    public float getFileFormatVersion() { return fileFormatVersion; }

    public void setFileFormatVersion(float fileFormatVersion) { this.fileFormatVersion = fileFormatVersion; }

    public float getLastSavedFileFormatVersion() { return lastSavedFileFormatVersion; }

    public void setLastSavedFileFormatVersion(float lastSavedFileFormatVersion) { this.lastSavedFileFormatVersion = lastSavedFileFormatVersion; }

    public boolean isPrereleaseVersion() { return prereleaseVersion; }

    public void setIsPrereleaseVersion(boolean prereleaseVersion) { this.prereleaseVersion = prereleaseVersion; }

    /**
     * Calendar.getInstance uses the default time zone and locale, and setTime then fixes the
     * instant, so the fields show the stored moment in local time. A date set to null makes
     * setTime throw a NullPointerException here.
     */
    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
