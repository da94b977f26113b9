/*
 * Turns one event record into a display entry whose string attributes describe an alarm: category,
 * source, times, to-do state, state texts, links and its position within an incident. The static
 * create method is the only way to build an entry, and it fills every value through the private
 * helpers before returning it. State texts come from a shared list that the first call loads from
 * the children of $dbad/BACnetEventState, sorted by key; after that the list is read as an index
 * from a state number to its display text. Access to that list is guarded by synchronizing on the
 * list itself.
 */
package com.callazo.green.web.events.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LocaleSpecificInfo;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.data.GenericDataAttribute;
import com.callazo.green.web.data.GenericDataEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AlarmDataEntry extends GenericDataEntry
{
    /**
     * Logger for lookup failures; the link-parent failure is logged only when detail tracing is
     * on.
     */
    private static final CJTrace trace = new CJTrace(AlarmDataEntry.class);

    /**
     * Private, so entries are made only by create; the id is the record-based key and the two
     * other constructor arguments stay null.
     */
    private AlarmDataEntry(Object id)
    {
        super(id, null, null);
    }

    /**
     * Static set of attribute descriptors keyed by attribute id, built once and exposed read-only
     * through getAttributes. The alarm_source attribute that create also sets is not among these
     * keys.
     */
    private static final HashMap ALARM_ATTRIBUTES = new HashMap();

    static {
        ALARM_ATTRIBUTES.put("category_refname", GenericDataAttribute.create("category_refname"));
        ALARM_ATTRIBUTES.put("category_name", GenericDataAttribute.create("category_name"));
        ALARM_ATTRIBUTES.put("category_icon", GenericDataAttribute.create("category_icon"));
        ALARM_ATTRIBUTES.put("source_name", GenericDataAttribute.create("source_name"));
        ALARM_ATTRIBUTES.put("generation_millis", GenericDataAttribute.create("generation_millis"));
        ALARM_ATTRIBUTES.put("generation_date", GenericDataAttribute.create("generation_date"));
        ALARM_ATTRIBUTES.put("generation_time", GenericDataAttribute.create("generation_time"));
        ALARM_ATTRIBUTES.put("todo", GenericDataAttribute.create("todo"));
        ALARM_ATTRIBUTES.put("todo_display", GenericDataAttribute.create("todo_display"));
        ALARM_ATTRIBUTES.put("short_text", GenericDataAttribute.create("short_text"));
        ALARM_ATTRIBUTES.put("link", GenericDataAttribute.create("link"));
        ALARM_ATTRIBUTES.put("link_display", GenericDataAttribute.create("link_display"));
        ALARM_ATTRIBUTES.put("link_parent", GenericDataAttribute.create("link_parent"));
        ALARM_ATTRIBUTES.put("link_parent_display", GenericDataAttribute.create("link_parent_display"));
        ALARM_ATTRIBUTES.put("template_name", GenericDataAttribute.create("template_name"));
        ALARM_ATTRIBUTES.put("template_refname", GenericDataAttribute.create("template_refname"));
        ALARM_ATTRIBUTES.put("previous_state", GenericDataAttribute.create("previous_state"));
        ALARM_ATTRIBUTES.put("acknowledged_by", GenericDataAttribute.create("acknowledged_by"));
        ALARM_ATTRIBUTES.put("acknowledged_time", GenericDataAttribute.create("acknowledged_time"));
        ALARM_ATTRIBUTES.put("returned_to_normal_time", GenericDataAttribute.create("returned_to_normal_time"));
        ALARM_ATTRIBUTES.put("long_text", GenericDataAttribute.create("long_text"));
        ALARM_ATTRIBUTES.put("return_pending", GenericDataAttribute.create("return_pending"));
        ALARM_ATTRIBUTES.put("record_id", GenericDataAttribute.create("record_id"));
        ALARM_ATTRIBUTES.put("incidents", GenericDataAttribute.create("incidents"));
        ALARM_ATTRIBUTES.put("critical_state", GenericDataAttribute.create("critical_state"));
        ALARM_ATTRIBUTES.put("return_to_normal_required", GenericDataAttribute.create("return_to_normal_required"));
        ALARM_ATTRIBUTES.put("todo_sort", GenericDataAttribute.create("todo_sort"));
        ALARM_ATTRIBUTES.put("incident_start_id", GenericDataAttribute.create("incident_start_id"));
        ALARM_ATTRIBUTES.put("to_state", GenericDataAttribute.create("to_state"));
        ALARM_ATTRIBUTES.put("to_state_text", GenericDataAttribute.create("to_state_text"));
        ALARM_ATTRIBUTES.put("tree", GenericDataAttribute.create("tree"));
        ALARM_ATTRIBUTES.put("source_path", GenericDataAttribute.create("source_path"));
        ALARM_ATTRIBUTES.put("source_parent_path", GenericDataAttribute.create("source_parent_path"));
        ALARM_ATTRIBUTES.put("is_hierarchical", GenericDataAttribute.create("is_hierarchical"));
    }
    /**
     * Shared across all entries and also serves as its own lock; position n holds the display text
     * for event state n.
     */
    private static List stateTextArray = new ArrayList();

    public static Collection getAttributes()
    {
        // Gives a read-only view over the shared descriptor map so callers cannot change which
        // attributes are listed.
        return Collections.unmodifiableCollection(ALARM_ATTRIBUTES.values());
    }

    /**
     * Builds a complete entry in a fixed order: it first makes sure the state texts are loaded,
     * then resolves the alarm source, because source_name, is_hierarchical and the links all
     * depend on it. The incidents flag decides whether incident position is computed at all.
     */
    public static AlarmDataEntry create(CoreEventRecordUnmodifiable eventRecord,
                                        CoreDataSession cs,
                                        PropertyResource pr,
                                        LocaleSpecificInfo lsi,
                                        boolean incidents)
    {
        // initialize fetched lookups
        synchronized(stateTextArray) {
            // Loading happens only while the list is empty and under the lock, so concurrent first
            // calls load it once. If the state node has no children, the list stays empty and the
            // load is retried on every call.
            if(stateTextArray.size() == 0)
            {
                List stateTextNodes = cs.getExpectedNode("$dbad/BACnetEventState").getChildren();
                CoreNode.sortByAttribute(stateTextNodes, CoreNode.KEY);
                Iterator iter = stateTextNodes.iterator();
                while(iter.hasNext())
                {
                    CoreNode state = (CoreNode) iter.next();
                    stateTextArray.add(state.getDisplayName());
                }
            }
        }

        // The entry id is "evt_" followed by the record id, so record 42 becomes "evt_42".
        AlarmDataEntry entry = new AlarmDataEntry("evt_" + eventRecord.getRecordID());

        boolean timeFormat = cs.getUserSession().uses12HourTimeFormat();

        String sourcePath = eventRecord.getSourcePath();
        CoreNode alarmSource = entry.getAlarmSource(cs, eventRecord.getEquipmentDbid(), sourcePath);
        entry.setAttribute(GenericDataAttribute.create("alarm_source"), alarmSource);
        // The value is "true" only when a source was found and its node type is 68; a missing
        // source gives "false".
        entry.addValue("is_hierarchical", alarmSource == null ? "false" : alarmSource.getNodeType() == 68 ? "true" : "false");

        String categoryReferenceName = eventRecord.getCategory();


        String categoryName = eventRecord.getCategoryDisplayName(cs);

        // An unknown category reference falls back to "unknown" so the icon lookup has a node to
        // use, while category_name keeps the record's own display name.
        if(!doesCategoryExists(categoryReferenceName, cs))
            categoryReferenceName = "unknown";

        entry.addValue("category_refname", categoryReferenceName);
        entry.addValue("category_name", categoryName);
        entry.addValue("category_icon", entry.getCategoryIcon(categoryReferenceName, cs));
        entry.addValue("source_name", entry.getSourceName(alarmSource, pr));

        GregorianCalendar genTime = new GregorianCalendar();
        genTime.setTime(eventRecord.getGenerationTime());
        //save generationTime in milliseconds
        entry.addValue("generation_millis", String.valueOf(genTime.getTimeInMillis()));
        // Date and time go into separate values that share one calendar; the date follows the
        // locale's field order and the time follows the user's 12 or 24 hour setting.
        entry.addValue("generation_date", entry.getDateString(genTime, lsi));
        entry.addValue("generation_time", entry.getTimeString(genTime, pr, timeFormat));



        entry.addValue("todo", entry.createToDoString(eventRecord));
        entry.addValue("todo_display", entry.createToDoDisplay(eventRecord, pr));
        entry.addValue("short_text", eventRecord.getShortText());
        entry.addValue("long_text", eventRecord.getLongText());
        // The to-state number indexes the shared state list, so it must lie within the list's
        // size.
        entry.addValue("to_state_text", entry.getStateText(pr, eventRecord.getToState()));


        // Links come from the alarm source when there is one; a record of type 6 with no source
        // instead links to the system location, and any other record without a source gets no link
        // values at all.
        if(alarmSource != null)
            entry.makeLinks(alarmSource, pr);
        else if(eventRecord.getRecordType() == 6)
        {
            CoreNode systemRoot = cs.getSystemLocation();
            entry.makeLinks(systemRoot, pr);
        }

        String templateName = eventRecord.getTemplateDisplayName(cs);
        String templateReferenceName = eventRecord.getTemplate();

        // only show the template name if the operator has the required functional privilege
        if (cs.getUserSession().getOperator().hasFunctionalPrivilege(206))
            entry.addValue("template_name", templateName);

        entry.addValue("template_refname", templateReferenceName);


        // Records of type 6 always get a null previous state; all others look up their from-state
        // text.
        if(eventRecord.getRecordType() == 6)
            entry.addValue("previous_state", null);
        else
            entry.addValue("previous_state", entry.getStateText(pr, eventRecord.getFromState()));

        // A null acknowledge time and one at zero milliseconds both count as not acknowledged, so
        // neither acknowledged value is set.
        if (eventRecord.getAckTime() != null && eventRecord.getAckTime().getTime() != 0)
        {
            // Stays "Unknown" when the acknowledging operator's node cannot be found, and the
            // acknowledge time is still recorded.
            String operator = "Unknown";
            try
            {
                CoreNode operatorNode = cs.getNode(eventRecord.getAckOperatorDbid());
                operator = operatorNode.getDisplayName();
            }
            catch(CoreNotFoundException ex)
            {
            }
            GregorianCalendar date = new GregorianCalendar();
            date.setTime(eventRecord.getAckTime());
            entry.addValue("acknowledged_by", operator);
            entry.addValue("acknowledged_time", entry.getTimestamp(date, pr, lsi, timeFormat));
        }

        // As with acknowledgement, a null or zero return time leaves returned_to_normal_time
        // unset.
        if (eventRecord.getReturnTime() != null && eventRecord.getReturnTime().getTime() != 0)
        {
            GregorianCalendar date = new GregorianCalendar();
            date.setTime(eventRecord.getReturnTime());
            entry.addValue("returned_to_normal_time", entry.getTimestamp(date, pr, lsi, timeFormat));
        }

        entry.addValue("return_pending", String.valueOf(eventRecord.getReturnPending()));

        long recordId = eventRecord.getRecordID();
        entry.addValue("record_id", CJIO.numToString(recordId));

        String incident = "0";

        // The incident code is derived from these ids. With start 10 and end 10, record 10 gets
        // "4" because it is the whole incident. With start 10 and end 12, record 10 gets "1",
        // record 11 gets "2" and record 12 gets "3". When incidents is false, every record gets
        // "0".
        long startId = eventRecord.getIncidentStartRecordID();
        long endId = eventRecord.getIncidentEndRecordID();
        // position of this record within its incident
        if(!incidents)
            incident = "0";
        else if(startId == recordId)
            if(startId == endId)
                incident = "4";
            else
                incident = "1";
        else
            if(recordId == endId)
                incident = "3";
            else
                incident = "2";

        entry.addValue("incidents", incident);
        entry.addValue("critical_state", String.valueOf(eventRecord.getCritical()));

        // Only a null return time counts as still required; a zero return time gives "false" even
        // though no returned time was set above.
        entry.addValue("return_to_normal_required", eventRecord.getReturnTime() == null ? "true" : "false");
        entry.addValue("todo_sort", String.valueOf(eventRecord.getToDoSort()));
        entry.addValue("incident_start_id", String.valueOf(eventRecord.getIncidentStartRecordID()));
        entry.addValue("to_state", String.valueOf(eventRecord.getToState()));

        return entry;
    }

    /**
     * Existence is tested by evaluating the category path and treating a CoreExpressionException
     * as absent.
     */
    private static boolean doesCategoryExists(String name, CoreDataSession session)
    {
        try
        {
            session.getRoot().evalToNode("#eventcategories/" + name);
        }
        catch(CoreExpressionException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Every value is stored under a descriptor created from its id, so values set here are read
     * back by getValue with the same id.
     */
    private void addValue(String id, String value) {
        setAttribute(GenericDataAttribute.create(id), value);
    }

    /**
     * Casts the stored value to String, so it fits only values stored through addValue and not the
     * CoreNode held under alarm_source.
     */
    public String getValue(String id)
    {
        return (String)getAttribute(GenericDataAttribute.create(id));
    }

    /**
     * Reads the URL attribute of the category's normaliconurl child. On a CJException it uses the
     * icon of the unknown category instead, which must then exist.
     */
    private String getCategoryIcon(String name, CoreDataSession session)
    {
        try
        {

            CoreNode alarmCategory = session.getRoot().evalToNode("#eventcategories/" + name);
            return (alarmCategory.getChild("normaliconurl").getAttribute(CoreNode.URL));
        } catch(CJException e){
            return (session.getExpectedNode("#eventcategories/unknown/normaliconurl").getAttribute(CoreNode.URL));
        }

    }

    /**
     * Upper-cases the text using the resource's locale. A null entry in the list gives null rather
     * than failing.
     */
    private String getStateText(PropertyResource pr, int value) {
        synchronized(stateTextArray) {
            String text = ((String)stateTextArray.get(value));
            if(text != null)
                return text.toUpperCase(pr.getLocale());
            else
                return null;
        }
    }

    /**
     * The three locale positions must be distinct values from 0 to 2, since each one picks the
     * array slot its field fills. For example, month 3 and day 7 become "03" and "07", and with
     * month at 0, date at 1, year at 2 and separator "/" the result is 03/07/ followed by the
     * year.
     */
    private String getDateString(Calendar indate, LocaleSpecificInfo lsi)
    {
        StringBuffer buff = new StringBuffer();

        int monthPos = lsi.getMonthPos();
        int datePos = lsi.getDatePos();
        int yearPos = lsi.getYearPos();

        String dateSep = lsi.getMediumDateDilimiter();

        String[] dateArray = new String[3];

        int month = indate.get(Calendar.MONTH) + 1;
        buff.append(month < 10 ? "0" : "");
        buff.append(CJIO.numToString(month));

        dateArray[monthPos] = buff.toString();
        // Month and day are always two characters after padding, so deleting the first two
        // characters empties the buffer so it can be reused for the day.
        buff.delete(0, 2);

        int date = indate.get(Calendar.DATE);
        buff.append(date < 10 ? "0" : "");
        buff.append(CJIO.numToString(date));

        dateArray[datePos] = buff.toString();
        buff.delete(0, 2);

        dateArray[yearPos] = CJIO.numToString(indate.get(Calendar.YEAR));

        buff.append(dateArray[0]);
        buff.append(dateSep);
        buff.append(dateArray[1]);
        buff.append(dateSep);
        buff.append(dateArray[2]);

        return buff.toString();
    }

    /**
     * With the 12 hour flag set, hour 13:05:09 reads as HOUR 1 and gives "01:05:09" followed by
     * the PM text; HOUR 0 becomes 12. Without the flag, HOUR_OF_DAY is used and no AM or PM text
     * is added.
     */
    private String getTimeString(Calendar indate, PropertyResource pr, boolean timeFormat)
    {
        StringBuffer buff = new StringBuffer();

        int hour = timeFormat ? indate.get(Calendar.HOUR) : indate.get(Calendar.HOUR_OF_DAY);
        if (hour == 0 && timeFormat)
            hour = 12;
        int ampm = indate.get(Calendar.AM_PM);

        if(hour < 10)
            buff.append("0");
        buff.append(CJIO.numToString(hour));
        buff.append(":");

        int minute = indate.get(Calendar.MINUTE);
        if(minute < 10)
            buff.append("0");
        buff.append(CJIO.numToString(minute));
        buff.append(":");

        int second = indate.get(Calendar.SECOND);
        if(second < 10)
            buff.append("0");
        buff.append(CJIO.numToString(second));

        if (timeFormat)
        {
            // AM_PM is 1 for Calendar.PM, so any other value takes the AM text.
            if(ampm == 1)
                buff.append(pr.lookup("PM"));
            else
                buff.append(pr.lookup("AM"));
        }


        return buff.toString();
    }

    /**
     * Joins the locale date and the time with a single space, in the same formats as the
     * generation values.
     */
    private String getTimestamp(Calendar indate,
                                PropertyResource pr,
                                LocaleSpecificInfo lsi,
                                boolean timeFormat)
    {
        StringBuffer buff = new StringBuffer();

        buff.append(getDateString(indate, lsi));
        buff.append(" ");

        buff.append(getTimeString(indate, pr, timeFormat));

        return buff.toString();
    }

    /**
     * Chooses the tree value from the source's tree membership, then finds the parent equipment in
     * tree 1 or the device in tree 2. The parent's display and path values are always set when it
     * is found, but its link is set only when linking is allowed. A missing parent is logged and
     * skipped, and the source link below is still built.
     */
    private void makeLinks(CoreNode alarmSource, PropertyResource pr)
    {
        try
        {
            if(alarmSource.isInTree(2))
                addValue("tree", "netTree");
            else
              addValue("tree", "geoTree");


            addValue("source_path", alarmSource.getPath());

            CoreNode node = null;
            if (alarmSource.isInTree(1))
                node = alarmSource.findMyEquipment();
            else if (alarmSource.isInTree(2))
                node = alarmSource.findMyDevice();

            if (node != null)
            {
                if (isLinkEnabled(node))
                    addValue("link_parent", LocationRequest.encodeLocationUri(node, "action-set", "graphics", null, null, null));
                addValue("link_parent_display", node.getDisplayPath());

                addValue("source_parent_path", node.getPath());
            }
        }
        catch(CoreNotFoundException e)
        {
            if(trace.detail)
                trace.info("Cannot find parent equipment/device node for alarm source. ", e);
        }

        // Sources in category 524288 get no link values. Otherwise they get a properties link when
        // linking is allowed, or else the "disabled" marker with a text naming the source's device
        // number.
        if(!alarmSource.isInCategory(524288)) {
            if(isLinkEnabled(alarmSource))
            {
                addValue("link", LocationRequest.encodeLocationUri(alarmSource, "action-set", "properties", null, null, null));
                addValue("link_display", alarmSource.getDisplayName());
            }
            else
            {
                try
                {
                    // The device found here is cast to CoreHWDevice to read its number. If no
                    // device is found, link and link_display stay unset.
                    CoreHWDevice node = (CoreHWDevice) alarmSource.findMyDevice();
                    Object[] params = {CJIO.numToString(node.getDeviceNumber())};
                    String disabledText = pr.lookup("Alarm_at_device", params);
                    addValue("link", "disabled");
                    addValue("link_display", disabledText);
                } catch(CoreNotFoundException e){}

            }
        }
    }

    /**
     * A node can be linked only when the user has view privilege on it, and nodes of tree type 2
     * also need the NetTree feature to be supported.
     */
    private boolean isLinkEnabled(CoreNode currentNode)
    {
        if(!currentNode.hasViewPriv())
            return false;

        if(currentNode.getTreeType() == 2)
        {
            if(!Feature.NetTree.isSupported())
                return false;
        }

        return true;
    }



    /**
     * Returns null when the dbid is 0, when the node cannot be found, or when the node is in
     * neither category 16 nor 32. An empty or null path returns the node itself; otherwise the
     * path is evaluated relative to it, and an evaluation error is logged and gives null.
     */
    private CoreNode getAlarmSource(CoreDataSession cs, long equipmentDbid, String sourcePath)
    {
        if (equipmentDbid == 0)
            return null;

        CoreNode alarmNode = null;
        try
        {
            alarmNode = cs.getNode(new Long(equipmentDbid));
        }
        catch(CoreNotFoundException ex)
        {
            trace.error(ex.getMessage());
            return null;
        }
        if (!alarmNode.isInCategory(16) && !alarmNode.isInCategory(32))
        return null;

        if (sourcePath == null || sourcePath.length() == 0)
        return alarmNode;
        else
        {
            try
            {
                return alarmNode.evalToNode(sourcePath);
            }
            catch(CoreExpressionException e)
            {
                trace.error(e.getMessage());
            }
        }

        return null;
    }

    /**
     * A missing source gives the localized Unknown_source text; otherwise the display name is
     * passed through CJIO.js before it is stored.
     */
    private String getSourceName(CoreNode alarmSource, PropertyResource pr)
    {
        if (alarmSource == null)
            // If no alarm source then return Unknown equipment
            return pr.lookup("Unknown_source");

        String equipment = alarmSource.getDisplayName();
        return CJIO.js(equipment);
    }

    /**
     * Checks the states in a fixed order: a pending acknowledgement wins over a pending return,
     * which wins over closed. A record with none of these gets an empty string.
     */
    public String createToDoString(CoreEventRecordUnmodifiable eventRecord)
    {
        if (eventRecord.getAckPending())
            return "ack";

        if (eventRecord.getReturnPending())
            return "waiting";

        if (eventRecord.getClosed())
            return "closed";

        return "";
    }

    /**
     * Uses the same order as createToDoString, so the two values always describe the same state.
     * For a closed record it returns an image path instead of a localized text.
     */
    public String createToDoDisplay(CoreEventRecordUnmodifiable eventRecord, PropertyResource pr) {

        if (eventRecord.getAckPending())
            return pr.lookup("Acknowledge");

        if (eventRecord.getReturnPending())
            return pr.lookup("Waiting_for_Normal");

        if (eventRecord.getClosed())
            return "/_common/lvl5/events/graphics/completed.gif";


        return "";

    }
}
