/*
 * Renders one event record as a `dataCache.addEvent( ... );` statement whose first argument is a
 * `new EventRow(...)` call and whose other two are the neighbouring record ids. The constructor
 * opens a CoreDataSession for the event context, has AlarmDataEntry.create turn the record into
 * named string values, and reads them back with getValue by key. The session is closed in finally
 * whether building succeeds or fails. Text values are escaped with CJIO.js and double-quoted,
 * while the category reference name, flags and numbers go in unquoted as JavaScript expressions.
 * makeJScriptLinks supplies the LinkList argument for links to the event source and its parent.
 */
package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LocaleSpecificInfo;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.coreaccess.EventRangeContext;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.events.lvl5.AlarmDataEntry;

/**
 * The whole statement is built in the constructor, so an instance is complete as soon as it
 * exists.
 */
public class JscriptEventRecord extends JscriptSimple
{
    /**
     * Used only to log a database error message before it is rethrown.
     */
    private static final CJTrace trace = new CJTrace(JscriptEventRecord.class);

    public JscriptEventRecord(CoreEventRecordUnmodifiable eventRecord, long prev, long next, EventContext ectx, EventRangeContext erc)
            throws CoreDatabaseException
    {
        // Starts an empty buffer that startMethod appends to.
        super("");
        CoreDataSession cs = null;

        try {
            // Opened per record and closed in finally, so every path that gets past this line
            // releases it.
            cs = CoreDataSession.open(ectx.getSession());
            PropertyResource pr = ectx.getPr();
            LocaleSpecificInfo lsi = ectx.getLsi();
            // The last flag is true only when the range context's sort view equals 2.
            AlarmDataEntry eventEntry = AlarmDataEntry.create(eventRecord, cs, pr, lsi, erc.getSortView() == 2);

            startMethod("dataCache.addEvent");

            // Event arguments list
            StringBuffer buff = new StringBuffer("new EventRow(");
            // Appended unquoted with "Normal" to form a JavaScript identifier, e.g. a reference
            // name abc gives abcNormal. The same expression is emitted again as a later argument.
            String categoryReferenceName = eventEntry.getValue("category_refname");
            buff.append("");
            buff.append(categoryReferenceName);
            buff.append("Normal");
            buff.append(", \"");
            buff.append(CJIO.js(eventEntry.getValue("source_name")));
            buff.append("\", \"");
            buff.append(CJIO.js(eventEntry.getValue("generation_date")));
            // The newlines and padding are only source layout inside the generated call and do not
            // change its arguments.
            buff.append("\",\n");
            buff.append("                                                     \"");
            buff.append(CJIO.js(eventEntry.getValue("todo_display")));
            buff.append("\",\n");
            buff.append("                                                     \"");
            buff.append(CJIO.js(eventEntry.getValue("short_text")));
            buff.append("\",\n");
            buff.append("                                                     \"");
            buff.append(CJIO.js(eventEntry.getValue("to_state_text")));
            buff.append("\", \"");
            buff.append(CJIO.js(eventEntry.getValue("generation_time")));
            buff.append("\",\n");
            buff.append("                                                      ");
            buff.append(makeJScriptLinks(eventEntry));
            buff.append(" ,\n");
            buff.append("                                                     \"");

            // Starts one quoted detail string whose lines are separated by the two characters
            // backslash-n, which JavaScript reads as newlines inside the literal.
            String templateName = CJIO.js(eventEntry.getValue("template_name"));
            if (templateName != null)
            {
                buff.append(pr.lookup("Alarm"));
                buff.append(": ");
                buff.append(templateName);
                buff.append("\\n");
            }
            buff.append(pr.lookup("Category"));
            buff.append(": ");
            buff.append(CJIO.js(eventEntry.getValue("category_name")));
            buff.append("\\n");
            // With no previous state an empty line is written in its place, so the detail text has
            // the same line count either way.
            String prevState = eventEntry.getValue("previous_state");
            if (prevState == null)
                buff.append("\\n");
            else
            {
                buff.append(pr.lookup("Previous_state"));
                buff.append(": ");
                buff.append(CJIO.js(prevState));
                buff.append("\\n");
            }

            String ackedBy = eventEntry.getValue("acknowledged_by");
            String ackedTime = eventEntry.getValue("acknowledged_time");

            // Set when an acknowledgement or return-to-normal line was written, so a closing line
            // break follows that block only when it is non-empty.
            boolean timeStampsExist = false;

            // The acknowledgement time is printed only together with who acknowledged.
            if (ackedBy != null)
            {
                buff.append("\\n");
                buff.append(pr.lookup("Acknowledged_by"));
                buff.append(": ");
                buff.append(CJIO.js(ackedBy));
                buff.append(" ");
                buff.append(pr.lookup("at"));
                buff.append(" ");
                buff.append(CJIO.js(ackedTime));
                timeStampsExist = true;
            }

            String retNormal = eventEntry.getValue("returned_to_normal_time");
            if (retNormal != null)
            {
                buff.append("\\n");
                buff.append(pr.lookup("Returned_to_Normal"));
                buff.append(": ");
                buff.append(CJIO.js(retNormal));
                timeStampsExist = true;
            }

            if (timeStampsExist)
                buff.append("\\n");

            // A blank line always separates the header lines from the long text.
            buff.append("\\n");
            buff.append(CJIO.js(eventEntry.getValue("long_text")));
            buff.append("\\n\",\n ");

            buff.append("                                                     ");
            buff.append("");
            buff.append(categoryReferenceName);
            buff.append("Normal");
            buff.append(",\n");
            buff.append("                                                     \"");
            buff.append(CJIO.js(eventEntry.getValue("return_pending")));
            buff.append("\", \"");
            buff.append(CJIO.js(eventEntry.getValue("record_id")));
            buff.append("\", \"");
            buff.append(CJIO.js(eventEntry.getValue("incidents")));
            buff.append("\", \n");
            buff.append("                                                     \"");
            String templateReferenceName = eventEntry.getValue("template_refname");
            buff.append(CJIO.js(templateReferenceName));
            buff.append("\",");
            // These values are appended without quotes or escaping and are emitted as raw
            // JavaScript expressions.
            buff.append(eventEntry.getValue("critical_state"));
            buff.append(",");
            buff.append(eventEntry.getValue("return_to_normal_required"));
            buff.append(", \n");
            buff.append("                                                     ");
            buff.append(eventEntry.getValue("todo_sort"));
            buff.append(",");
            buff.append(eventEntry.getValue("incident_start_id"));
            buff.append(",");
            buff.append(eventEntry.getValue("to_state"));
            buff.append(",");
            buff.append(eventEntry.getValue("generation_millis"));
            buff.append(")");


            addArg(buff.toString());
            // An id of 0 becomes unquoted null; any other id becomes a quoted string, e.g. 42
            // gives "42".
            if (prev == 0)
                addArg("null");
            else
                addQuotedArg(prev);

            if (next == 0)
                addArg("null");
            else
                addQuotedArg(next);

            // Closes the addEvent call and adds " );\n".
            endMethod(true);
        }
        catch (CoreDatabaseException e)
        {
            trace.error(e.getMessage());
            throw e;
        }
        finally
        {
            if (cs != null)
            {
                cs.close();
                cs = null;
            }
        }
    }

    /**
     * Builds `new LinkList( [parent EventLink], [source EventLink], count )`, or the literal null
     * when the entry has neither a link nor a parent link.
     */
    private String makeJScriptLinks(AlarmDataEntry entry)
    {
        // A system source differs only in the LinkList spacing and in never getting the
        // 'properties' target on its own link.
        boolean system = "/trees/geographic".equals(entry.getValue("source_path"));
        boolean hierarchical = "true".equalsIgnoreCase(entry.getValue("is_hierarchical"));
        StringBuffer buf = new StringBuffer();
        if (system)
            buf.append("new LinkList ( ");
        else
            buf.append("new LinkList( ");

        int itemCount = 0;
        String parentLink = entry.getValue("link_parent");
        String parentDisplay = entry.getValue("link_parent_display");
        String link = entry.getValue("link");
        String linkDisplay = entry.getValue("link_display");

        if (link == null && parentLink == null)
            return "null";

        // A disabled link drops the parent link entirely and emits the source link with its "no
        // link" flag true.
        if ("disabled".equalsIgnoreCase(link))
        {
            link = null;
            parentDisplay = null;
        }

        if (parentDisplay != null)
        {
            buf.append("new EventLink('");
            buf.append(CJIO.js(parentDisplay));
            buf.append("','");
            // The parent link is parsed to get its GQL path; a parse failure writes placeholder
            // text instead of throwing. Without a parent link, the entry's source parent path is
            // used.
            if (parentLink != null)
            {
                try
                {
                    buf.append(CJIO.js(new LocationRequest(parentLink).getUrlBean().getGqlPath()));
                }
                catch (InvalidLocationException e)
                {
                    buf.append("bad location 1");
                }
            }
            else
                buf.append(CJIO.js(entry.getValue("source_parent_path")));
            buf.append("','");
            buf.append(CJIO.js(entry.getValue("tree")));
            buf.append("',");
            // True when there is no parent link to follow.
            buf.append(parentLink == null);
            buf.append(",'graphics') ");

            itemCount++;
        }

        // The leading comma is written only when a parent link came before.
        if (linkDisplay != null)
        {
            if (parentDisplay != null)
                buf.append(", ");
            buf.append("new EventLink('");
            buf.append(CJIO.js(linkDisplay));
            buf.append("','");
            buf.append(CJIO.js(entry.getValue("source_path")));
            buf.append("','");
            buf.append(CJIO.js(entry.getValue("tree")));
            buf.append("',");
            buf.append(link == null);
            // Only a source that is neither system nor hierarchical gets the 'properties' target
            // argument.
            if (!system && !hierarchical)
            {
                buf.append(",'properties'");
                buf.append(") ");
            }
            else
            {
                buf.append(")");
            }
            itemCount++;
        }
        // The count is the final argument. With both links present the output ends "…, 2) "; with
        // a link but no display names it is "new LinkList( 0) ".
        if (itemCount > 0)
            buf.append(", ");
        buf.append(itemCount);
        if (system)
            buf.append(")");
        else
            buf.append(") ");
        return buf.toString();
    }
}
