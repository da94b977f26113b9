package com.callazo.green.core.event;

import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One event record as kept in the events file (see EventDB): a line of tab-separated fields, the
 * first five those EventDB reads (record id, incident id, time, source path, category), then the
 * template, record type, from and to state, critical, ack and return pending, the times of the
 * acknowledgement (with the acknowledging operator's dbid), of the return and of the incident's
 * close (milliseconds, 0 for none), the equipment's dbid and the short and long text. Texts keep
 * tabs, line ends and backslashes escaped.
 */
public class CoreEventRecord {
    private long recordID;
    private long incidentStartRecordID;
    private long incidentEndRecordID;
    private Date generationTime = new Date();
    private String sourcePath = "/";
    private String category = "";
    private String template = "";
    private int recordType;
    private int fromState;
    private int toState;
    private boolean critical;
    private boolean ackPending;
    private boolean returnPending;
    private Date ackTime;
    private long ackOperatorDbid;
    private Date returnTime;
    private Date incidentClosedTime;
    private long equipmentDbid;
    private String shortText = "";
    private String longText = "";

    public long getRecordID() {
        return recordID;
    }

    void setRecordID(long recordID) {
        this.recordID = recordID;
    }

    public long getIncidentStartRecordID() {
        return incidentStartRecordID;
    }

    /** The id of the incident's first record; 0 makes the record start an incident of its own. */
    public void setIncidentStartRecordID(long id) {
        this.incidentStartRecordID = id;
    }

    /** The id of the incident's newest record (as the events file had it when read). */
    public long getIncidentEndRecordID() {
        return incidentEndRecordID == 0 ? recordID : incidentEndRecordID;
    }

    void setIncidentEndRecordID(long id) {
        this.incidentEndRecordID = id;
    }

    public Date getGenerationTime() {
        return generationTime;
    }

    public void setGenerationTime(Date time) {
        this.generationTime = time;
    }

    /** The path of the node the event is of. */
    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    /** The dbids of the locations from the system root down to the event's source. */
    public long[] getLevels() {
        List<Long> dbids = new ArrayList<Long>();
        String path = "";
        for (String name : sourcePath.split("/")) {
            if (name.isEmpty())
                continue;
            path += "/" + name;
            if (CoreDatabaseServer.getNodeValue(path) != null)
                dbids.add(CoreDatabaseServer.getDbid(path));
        }
        long[] levels = new long[dbids.size()];
        for (int i = 0; i < levels.length; i++)
            levels[i] = dbids.get(i);
        return levels;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /** The display name of the category (a child of the event categories); its reference name when there is none. */
    public String getCategoryDisplayName(CoreDataSession cs) {
        return displayName(cs, "#eventcategories", category);
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    /** The display name of the template the record's texts were made from; its name when there is no such node. */
    public String getTemplateDisplayName(CoreDataSession cs) {
        return displayName(cs, "#eventtemplates", template);
    }

    private static String displayName(CoreDataSession cs, String parent, String refName) {
        if (refName.isEmpty())
            return refName;
        try {
            CoreNode node = cs.getNode(parent);
            if (node.hasChild(refName))
                return node.getChild(refName).getDisplayName();
        } catch (Exception e) {
            // no such list: the reference name stands
        }
        return refName;
    }

    /** 6 marks a change of state (the from state is shown), other types an alarm or event. */
    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public int getFromState() {
        return fromState;
    }

    public void setFromState(int fromState) {
        this.fromState = fromState;
    }

    /** The state the event went into: 0 normal (a return), others off-normal. */
    public int getToState() {
        return toState;
    }

    public void setToState(int toState) {
        this.toState = toState;
    }

    public boolean getCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public boolean getAckPending() {
        return ackPending;
    }

    public void setAckPending(boolean ackPending) {
        this.ackPending = ackPending;
    }

    public boolean getReturnPending() {
        return returnPending;
    }

    public void setReturnPending(boolean returnPending) {
        this.returnPending = returnPending;
    }

    /** Whether the record needs nothing more: acknowledged and returned as required. */
    public boolean getClosed() {
        return !ackPending && !returnPending;
    }

    public boolean getIncidentClosed() {
        return incidentClosedTime != null;
    }

    public Date getIncidentClosedTime() {
        return incidentClosedTime;
    }

    public void setIncidentClosedTime(Date time) {
        this.incidentClosedTime = time;
    }

    public Date getAckTime() {
        return ackTime;
    }

    public long getAckOperatorDbid() {
        return ackOperatorDbid;
    }

    /** Acknowledges the record at the time, by the operator (dbid). */
    public void acknowledge(Date time, long operatorDbid) {
        ackPending = false;
        ackTime = time;
        ackOperatorDbid = operatorDbid;
        closeIncident(time);
    }

    public Date getReturnTime() {
        return returnTime;
    }

    /** Marks the return to normal at the time. */
    public void returnToNormal(Date time) {
        returnPending = false;
        returnTime = time;
        closeIncident(time);
    }

    /** The incident closes with its record: once it is acknowledged and returned as required. */
    private void closeIncident(Date time) {
        if (getClosed() && incidentClosedTime == null)
            incidentClosedTime = time;
    }

    /** Where the record sorts in a to-do list: critical ack pending first, then ack, then return pending; 6 for nothing to do. */
    public int getToDoSort() {
        if (getClosed())
            return 6;
        if (ackPending)
            return critical ? 1 : 2;
        return critical ? 3 : 4;
    }

    public long getEquipmentDbid() {
        return equipmentDbid;
    }

    public void setEquipmentDbid(long equipmentDbid) {
        this.equipmentDbid = equipmentDbid;
    }

    public String getShortText() {
        return shortText;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    /** The record as a line of the events file (without its line end). */
    String toLine() {
        return recordID + "\t" + incidentStartRecordID + "\t" + new SimpleDateFormat(AuditLog.TIME_PATTERN).format(generationTime)
                + "\t" + escape(sourcePath) + "\t" + escape(category) + "\t" + escape(template) + "\t" + recordType
                + "\t" + fromState + "\t" + toState + "\t" + critical + "\t" + ackPending + "\t" + returnPending
                + "\t" + millis(ackTime) + "\t" + ackOperatorDbid + "\t" + millis(returnTime) + "\t" + millis(incidentClosedTime)
                + "\t" + equipmentDbid + "\t" + escape(shortText) + "\t" + escape(longText);
    }

    /** The record of a line of the events file; null for a line that holds none. */
    static CoreEventRecord fromLine(String line) {
        String[] f = line.split("\t", -1);
        if (f.length < 5)
            return null;
        CoreEventRecord record = new CoreEventRecord();
        try {
            record.recordID = Long.parseLong(f[0].trim());
            record.incidentStartRecordID = Long.parseLong(f[1].trim());
            record.generationTime = new SimpleDateFormat(AuditLog.TIME_PATTERN).parse(f[2]);
        } catch (NumberFormatException | ParseException e) {
            return null;
        }
        record.sourcePath = unescape(f[3]);
        record.category = unescape(f[4]);
        if (f.length >= 19) {
            try {
                record.template = unescape(f[5]);
                record.recordType = Integer.parseInt(f[6]);
                record.fromState = Integer.parseInt(f[7]);
                record.toState = Integer.parseInt(f[8]);
                record.critical = Boolean.parseBoolean(f[9]);
                record.ackPending = Boolean.parseBoolean(f[10]);
                record.returnPending = Boolean.parseBoolean(f[11]);
                record.ackTime = date(f[12]);
                record.ackOperatorDbid = Long.parseLong(f[13]);
                record.returnTime = date(f[14]);
                record.incidentClosedTime = date(f[15]);
                record.equipmentDbid = Long.parseLong(f[16]);
                record.shortText = unescape(f[17]);
                record.longText = unescape(f[18]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return record;
    }

    private static long millis(Date date) {
        return date == null ? 0 : date.getTime();
    }

    private static Date date(String millis) {
        long time = Long.parseLong(millis);
        return time == 0 ? null : new Date(time);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char n = text.charAt(++i);
                out.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
