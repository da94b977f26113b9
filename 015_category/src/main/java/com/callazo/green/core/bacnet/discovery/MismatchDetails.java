package com.callazo.green.core.bacnet.discovery;

import java.util.Date;

/**
 * How one program of a device (its driver or a control program) differs from the database: each
 * value as the database has it and as the device (module) has it; null for a value that does not
 * differ.
 */
public class MismatchDetails {
    /** What the program is. */
    public enum Type {
        DRIVER, LOGIC,
        /** a graphic (view) of the device */
        VIEW
    }

    /** A text value on both sides. */
    public static class Values {
        private final String dbString;
        private final String moduleString;

        public Values(String dbString, String moduleString) {
            this.dbString = dbString;
            this.moduleString = moduleString;
        }

        public String getDbString() {
            return dbString;
        }

        public String getModuleString() {
            return moduleString;
        }
    }

    /** A date on both sides. */
    public static class Dates {
        private final Date dbDate;
        private final Date moduleDate;

        public Dates(Date dbDate, Date moduleDate) {
            this.dbDate = dbDate;
            this.moduleDate = moduleDate;
        }

        public Date getDbDate() {
            return dbDate;
        }

        public Date getModuleDate() {
            return moduleDate;
        }
    }

    private final Type type;
    private final int programNumber;
    private Values fileName;
    private Values downloadSignature;
    private Values serialNumber;
    private Values deviceType;
    private Values memoryDownloadTime;
    private Dates modificationDate;

    public MismatchDetails(Type type, int programNumber) {
        this.type = type;
        this.programNumber = programNumber;
    }

    public Type getType() {
        return type;
    }

    public int getProgramNumber() {
        return programNumber;
    }

    public Values getFileName() {
        return fileName;
    }

    public void setFileName(Values fileName) {
        this.fileName = fileName;
    }

    public Values getDownloadSignature() {
        return downloadSignature;
    }

    public void setDownloadSignature(Values downloadSignature) {
        this.downloadSignature = downloadSignature;
    }

    public Values getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(Values serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Values getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Values deviceType) {
        this.deviceType = deviceType;
    }

    /** The memory download time stamps: milliseconds at GMT as text (see CJTimeStamp.getDateAtGmt). */
    public Values getMemoryDownloadTime() {
        return memoryDownloadTime;
    }

    public void setMemoryDownloadTime(Values memoryDownloadTime) {
        this.memoryDownloadTime = memoryDownloadTime;
    }

    public Dates getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Dates modificationDate) {
        this.modificationDate = modificationDate;
    }

    /**
     * Appends the detail as lines of text: "Program <number> (<type>)" after the indent, then each
     * value that differs, one more tab in, as "<name>: database <db>, module <module>".
     */
    public StringBuilder buildDetailInfo(String indent, String tab, StringBuilder sb) {
        sb.append(indent).append("Program ").append(programNumber).append(" (").append(type).append(')');
        line(sb, indent + tab, "file name", fileName);
        line(sb, indent + tab, "download signature", downloadSignature);
        line(sb, indent + tab, "serial number", serialNumber);
        line(sb, indent + tab, "device type", deviceType);
        line(sb, indent + tab, "memory download time", memoryDownloadTime);
        if (modificationDate != null)
            sb.append('\n').append(indent).append(tab).append("modification date: database ").append(modificationDate.getDbDate())
                    .append(", module ").append(modificationDate.getModuleDate());
        return sb;
    }

    private static void line(StringBuilder sb, String indent, String name, Values values) {
        if (values != null)
            sb.append('\n').append(indent).append(name).append(": database ").append(values.getDbString())
                    .append(", module ").append(values.getModuleString());
    }
}
