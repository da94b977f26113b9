/*
 * Keeps the discovery page's device table in step with the browser. load walks the data access
 * tree from a location and fills rows, keyed by each entry's id as text. getDataString sends the
 * whole table and records each row's values in sent. getDeviceChanges then reports only the rows
 * whose values differ from sent. changed and setDisplayFilter only raise the reload flag, so the
 * tree is walked again at the next look. applyChanges writes the browser's edits to the entries
 * and marks those rows to be sent again.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.transaction.XmlChange;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The table of the discovery page: one row per device (and, in the detailed display, per
 * equipment) of the discovery's data access, a row's id being its entry's id, its values the
 * entry's discovery attributes of the shown columns. Hands the browser the whole table or the rows
 * changed since it last did, and applies the browser's edits to the entries.
 */
public class BacnetDiscoveryData {
    /**
     * Used as the id of both the TABLE element and the CHANGES element, so the browser matches
     * changes to the table it holds.
     */
    public static final String TABLE_ID = "devices";

    /** Which rows the table shows. */
    public enum Display {
        /**
         * With All, the walk goes on below devices, so equipment under a device becomes rows too.
         */
        All,
        /**
         * With All_Hardware, the walk stops at each device and equipment entries are skipped, so
         * only devices are rows.
         */
        All_Hardware,
    }

    /** Which columns the table shows. */
    public enum ColumnDisplay {
        /**
         * The order of the attributes here is the order of the VALUE elements in every row.
         */
        discovery(DiscoveryDataAttribute.DeviceName, DiscoveryDataAttribute.DisplayPath, DiscoveryDataAttribute.Network,
                DiscoveryDataAttribute.Address, DiscoveryDataAttribute.Model, DiscoveryDataAttribute.State,
                DiscoveryDataAttribute.StateDetails, DiscoveryDataAttribute.IsImported, DiscoveryDataAttribute.DownloadOption),
        advanced(DiscoveryDataAttribute.DeviceName, DiscoveryDataAttribute.DisplayPath, DiscoveryDataAttribute.Network,
                DiscoveryDataAttribute.Address, DiscoveryDataAttribute.DeviceId, DiscoveryDataAttribute.State);

        final DiscoveryDataAttribute[] columns;

        ColumnDisplay(DiscoveryDataAttribute... columns) {
            this.columns = columns;
        }
    }

    /** The table's devices in the database and those found only. */
    public static class DataCount {
        /**
         * Rows marked IsEquipment are counted in neither field.
         */
        public int imported;
        public int unimported;
    }

    private final DataAccessLayer dataAccess;
    private final Locale locale;
    private Display display;
    private final ColumnDisplay columns;
    /**
     * Column names, each optionally prefixed with "-" for descending order; when empty, rows keep
     * the order the walk found them in.
     */
    private String[] sortOrder = new String[0];
    private DataEntry location;
    /**
     * A LinkedHashMap, so the rows keep the walk's order when no sort is set.
     */
    private final Map<String, DataEntry> rows = new LinkedHashMap<String, DataEntry>();
    /** The rows' values as the browser last got them. */
    private final Map<String, String> sent = new LinkedHashMap<String, String>();
    /**
     * Volatile because changed and setDisplayFilter set it without taking the lock, while loads
     * read it under the lock.
     */
    private volatile boolean reload;

    public BacnetDiscoveryData(DataAccessLayer dataAccess, Locale locale, Display display, ColumnDisplay columns) {
        this.dataAccess = dataAccess;
        this.locale = locale;
        this.display = display;
        this.columns = columns;
    }

    public void setDisplayFilter(Display display) {
        this.display = display;
        reload = true;
    }

    /** The entries below the location (all the data access's when null) become the table's rows. */
    public synchronized void getInitialDevices(DataEntry location) {
        this.location = location;
        load();
    }

    private void load() {
        reload = false;
        rows.clear();
        // A null parent asks the layer for its top-level entries.
        for (Object child : location != null ? dataAccess.getChildren(location) : dataAccess.getChildren(null))
            collect((DataEntry) child, 0);
        // When the location is itself a device, and not a network or site, with nothing collected
        // below it, the location becomes the table's only row.
        if (location != null && rows.isEmpty() && !isTrue(location, DiscoveryDataAttribute.IsNetwork)
                && !isTrue(location, DiscoveryDataAttribute.IsSite))
            rows.put(String.valueOf(location.getId()), location);
    }

    private void collect(DataEntry entry, int depth) {
        // Depth 0 is a child of the location, so nine levels below the location are walked at most
        // and anything deeper is not shown.
        if (depth > 8)
            return;
        // Networks and sites never become rows; their children are always walked.
        boolean container = isTrue(entry, DiscoveryDataAttribute.IsNetwork) || isTrue(entry, DiscoveryDataAttribute.IsSite);
        if (!container) {
            if (isTrue(entry, DiscoveryDataAttribute.IsEquipment) && display == Display.All_Hardware)
                return;
            rows.put(String.valueOf(entry.getId()), entry);
            // With All_Hardware, a device's children are not walked.
            if (display == Display.All_Hardware)
                return;
        }
        for (Object child : dataAccess.getChildren(entry))
            collect((DataEntry) child, depth + 1);
    }

    private static boolean isTrue(DataEntry entry, DiscoveryDataAttribute attribute) {
        // Only a Boolean TRUE counts; null or a value of any other type reads as false.
        return Boolean.TRUE.equals(entry.getAttribute(attribute.attr()));
    }

    /** Called by the discovery's listener: the table's rows are read again at the next look. */
    void changed() {
        reload = true;
    }

    public synchronized List<DataEntry> getAllDataEntries() {
        return new ArrayList<DataEntry>(rows.values());
    }

    public synchronized DataEntry getEntryForRow(String row) throws CJException {
        DataEntry entry = rows.get(row);
        if (entry == null)
            throw new CJException("No row " + row);
        return entry;
    }

    /** The entries of the rows the table has; the others are left out. */
    public synchronized List<DataEntry> getDataEntriesFromRows(List<String> rowIds) {
        List<DataEntry> entries = new ArrayList<DataEntry>();
        for (String row : rowIds)
            if (rows.containsKey(row))
                entries.add(rows.get(row));
        return entries;
    }

    /** The row goes to the browser again at the next look for changes. */
    public synchronized void updateRow(DataEntry entry) {
        // With no value recorded, the next getDeviceChanges finds no earlier value and sends the
        // row with action "added" even if it was shown before.
        sent.remove(String.valueOf(entry.getId()));
    }

    public void setSort(String[] columnSortOrder) {
        // A null order is kept as an empty one, so sortedRows leaves the rows unsorted.
        sortOrder = columnSortOrder != null ? columnSortOrder : new String[0];
    }

    public String sortDevices() {
        return getDataString();
    }

    public String refreshDisplay() {
        synchronized (this) {
            load();
        }
        return getDataString();
    }

    /** The whole table, rows in the sort order. */
    public synchronized String getDataString() {
        if (reload)
            load();
        // Starts the record afresh, so later changes are measured against this full table and rows
        // sent earlier but now gone are forgotten.
        sent.clear();
        StringBuilder xml = new StringBuilder("<TABLE id=\"" + TABLE_ID + "\">");
        for (String row : sortedRows()) {
            String values = values(rows.get(row));
            sent.put(row, values);
            xml.append("<ROW id=\"").append(CJIO.xml(row)).append("\">").append(values).append("</ROW>");
        }
        return xml.append("</TABLE>").toString();
    }

    /** The rows added, changed and gone since the browser last got the table. */
    public synchronized XmlChangeSet getDeviceChanges() {
        if (reload)
            load();
        StringBuilder xml = new StringBuilder("<CHANGES id=\"" + TABLE_ID + "\">");
        for (String row : sortedRows()) {
            String values = values(rows.get(row));
            // The previous value tells the action: none gives "added", a different one gives
            // "updated", an equal one sends nothing.
            String before = sent.put(row, values);
            if (!values.equals(before))
                xml.append("<ROW id=\"").append(CJIO.xml(row)).append("\" action=\"").append(before == null ? "added" : "updated")
                        .append("\">").append(values).append("</ROW>");
        }
        // Rows the browser has but the last load dropped are sent as "deleted" and removed from
        // the record, so each is reported only once.
        for (Iterator<String> it = sent.keySet().iterator(); it.hasNext(); ) {
            String row = it.next();
            if (!rows.containsKey(row)) {
                it.remove();
                xml.append("<ROW id=\"").append(CJIO.xml(row)).append("\" action=\"deleted\"/>");
            }
        }
        return new XmlChangeSet(xml.append("</CHANGES>").toString());
    }

    public synchronized DataCount getDeviceCounts() {
        DataCount count = new DataCount();
        for (DataEntry entry : rows.values()) {
            if (isTrue(entry, DiscoveryDataAttribute.IsEquipment))
                continue;
            if (isTrue(entry, DiscoveryDataAttribute.IsImported))
                count.imported++;
            else
                count.unimported++;
        }
        return count;
    }

    /** The browser's edits: each changed value is set on its row's entry. */
    public void applyChanges(XmlChangeSet changes) throws AbstractDataSourceCallbackException {
        // Each entry is looked up under the lock, but its attributes are set outside it.
        for (Iterator it = changes.getLinearChangeListIterator(); it.hasNext(); ) {
            XmlChange change = (XmlChange) it.next();
            DataEntry entry;
            synchronized (this) {
                entry = rows.get(change.getId());
            }
            if (entry == null)
                throw new AbstractDataSourceCallbackException("No row " + change.getId());
            for (XmlChangeValue value : change.getLinearValueList()) {
                // Value ids the data access does not know are skipped rather than failing the
                // edit.
                DataAttribute attribute = dataAccess.getAttributeConstant(value.getPrimitiveId());
                if (attribute == null)
                    continue;
                try {
                    entry.setAttribute(attribute, value.getPrimitiveValue());
                } catch (CJException e) {
                    throw new AbstractDataSourceCallbackException(e.getMessage());
                }
            }
            // Marks the row so the next getDeviceChanges sends it back with its stored values.
            updateRow(entry);
        }
        // A single commit after all changes; an exception thrown above leaves this call's changes
        // uncommitted.
        dataAccess.commit();
    }

    public synchronized void close() {
        rows.clear();
        sent.clear();
    }

    private List<String> sortedRows() {
        List<String> ids = new ArrayList<String>(rows.keySet());
        if (sortOrder.length > 0)
            Collections.sort(ids, new Comparator<String>() {
                public int compare(String a, String b) {
                    for (String column : sortOrder) {
                        // For example "-Address" sorts by the Address attribute, largest first.
                        boolean descending = column.startsWith("-");
                        DataAttribute attribute = dataAccess.getAttributeConstant(descending ? column.substring(1) : column);
                        if (attribute == null)
                            continue;
                        // Compares the values as text, ignoring case, with null read as "";
                        // "dev10" comes before "Dev2" because the order is by characters, not
                        // numbers.
                        int c = text(rows.get(a).getAttribute(attribute)).compareToIgnoreCase(text(rows.get(b).getAttribute(attribute)));
                        if (c != 0)
                            return descending ? -c : c;
                    }
                    // Rows that tie on every column keep the walk's order, since Collections.sort
                    // is stable.
                    return 0;
                }
            });
        return ids;
    }

    private String values(DataEntry entry) {
        StringBuilder xml = new StringBuilder();
        // Each VALUE element's id is the enum constant's name, and a null attribute value is sent
        // as empty text.
        for (DiscoveryDataAttribute column : columns.columns)
            xml.append("<VALUE id=\"").append(column.name()).append("\">").append(CJIO.xml(text(entry.getAttribute(column.attr()))))
                    .append("</VALUE>");
        return xml.toString();
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }
}
