/*
 * Turns stored event records into the small-screen alarm pages: a paged list of event links, the
 * detail of one event, and the action menu for one event. The two-argument constructor loads
 * records through the range context's filter, capped at the context's count, and outputList and
 * outputDetails then read those loaded records. The one-argument constructor loads nothing, so
 * with it only getDetailMenuOptions is usable, since it fetches its own record by start ID; the
 * other two throw when no range context is set. The servlets in this package build a manager for
 * each request and store its output in the HTTP session.
 */
package com.callazo.green.web.portable.alarms;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.coreaccess.EventRangeContext;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.events.FormattedEventRecord;
import com.callazo.green.web.portable.navigation.OptionLink;
import com.callazo.green.web.servlets.CJPageContext;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AlarmManager is a helper class used to provide a systematic way
 * to manage the information needed to process an event viewer event request.
 * <p/>
 * AlarmManager is comprised of an EventContext object along with an EventRangeContext.
 */
public class AlarmManager {

    /**
     * Serves two roles: the narrowest label width in characters, and the screen width above which
     * list labels get a timestamp.
     */
    private int MINLENGTH = 25;

    /**
     * Stays null unless the two-argument constructor got a healthy range context; outputList then
     * returns an empty list.
     */
    private List eventRecords = null;
    private EventContext eventContext = null;
    /**
     * Null when the one-argument constructor was used, which makes outputList and outputDetails
     * throw InvalidAlarmManagerException.
     */
    private EventRangeContext evtRngCtx = null;


    /**
     * Creates an instance of AlarmManager with an EventContext and EventRangeContext
     * using the "filter" that is stored within the EventRangeContext.
     *
     * @param eventContext
     * @param evtRngCtx
     */
    AlarmManager(EventContext eventContext, EventRangeContext evtRngCtx) {

        // Delegates to the one-argument constructor so that eventContext is set before the fetch
        // below reads its count and direction.
        this(eventContext);
        this.evtRngCtx = evtRngCtx;
        if ((evtRngCtx != null) && (evtRngCtx.isHealthy())) {

            // Fetches at most getCount() records matching the range context's filter; outputList
            // compares the returned size with that count to decide which end record to hide and
            // whether to offer an Earlier link.
            eventRecords = CoreEventRecordManager.getRecords(evtRngCtx.getFilter(), eventContext.getCount());

            // For 'after' queries the order is reversed, so index 0 then holds the last fetched
            // record; the index choice in outputList relies on this order.
            if (eventContext.after) {
                Collections.reverse(eventRecords);
            }

            evtRngCtx.purgeCache();
            evtRngCtx.setCounts(new int[6]); //TODO: Why 6?
        }

    }


    /**
     * Creates an instance of AlarmManager with an EventContext only; no
     * EventRangeContext is set and no event records are loaded.
     *
     * @param eventContext
     */
    AlarmManager(EventContext eventContext) {

        this.eventContext = eventContext;

    }

    /**
     * Builds the links for the results of the event query, adding "Later" and
     * "Earlier" links where more events are available.
     *
     * @param us         SmallTextUserSession object associated with operator
     * @param clientInfo An instance of ClientProfile containing client's user agent profile
     * @return The list of OptionLink entries
     * @throws com.callazo.green.common.CJException
     *
     */
    public List outputList(SmallTextUserSession us, ClientProfile clientInfo) throws CJException {
        if (evtRngCtx == null)
            throw new InvalidAlarmManagerException("range context cannot be null in order to output event list");

        if (eventRecords == null || eventRecords.size() == 0) {
            return new ArrayList();
        }
        final List eventList = new ArrayList();

        // Labels may run to one and a half times the screen width but never below MINLENGTH: a
        // width of 20 gives max(30, 25) = 30, and a width of 40 gives 60.
        int approxWidth = Math.max((clientInfo.getScreenWidth() * 3) / 2, MINLENGTH);

        PropertyResource pr = new PropertyResource(us.getOperator().getUserLocale(), "SmallText");

        CoreDataSession cs = evtRngCtx.getCoreDataSession();
        int limit = eventRecords.size();
        int beginIndex = 0;
        int endIndex = 0;
        // When a full page comes back (limit equal to getCount()), one end record is left off the
        // screen: the first for 'after' queries, the last otherwise. With count 10 and 10 records,
        // an 'after' query shows indices 1..9 and a 'before' query shows 0..8; with 7 records
        // either query shows 0..6.
        if (eventContext.after) {
            if (limit == eventContext.getCount())
                beginIndex = 1;
            else
                beginIndex = 0;
            endIndex = limit - 1;
        } else {
            beginIndex = 0;
            if (limit == eventContext.getCount())
                endIndex = limit - 2;
            else
                endIndex = limit - 1;
        }
        CoreEventRecord record = (CoreEventRecord) eventRecords.get(beginIndex);
        // A Later link is offered for an 'after' query with no start ID, or, with a start ID, when
        // the first shown record's ID differs from the range context's end ID.
        boolean needsLater = (eventContext.getStartID() == 0 && eventContext.after) ||
                (eventContext.getStartID() != 0 && record.getRecordID() != evtRngCtx.getEndId());
        record = (CoreEventRecord) eventRecords.get(endIndex);
        // With no start ID, an Earlier link is offered only for a full 'before' page; with a start
        // ID, it is offered when the last shown record's ID differs from the range context's start
        // ID.
        boolean needsEarlier = (eventContext.getStartID() == 0 && !eventContext.after && limit == eventContext.getCount()) ||
                (eventContext.getStartID() != 0 && record.getRecordID() != evtRngCtx.getStartId());

        for (int i = beginIndex; i < endIndex + 1; i++) {
            record = (CoreEventRecord) eventRecords.get(i);
            // The Later link sits before the first shown record and pages forward from its ID
            // (after=true), raising the session index by one for the new page.
            if (i == beginIndex && needsLater) {
                String urlPath = null;
                urlPath = LocationRequest.encodeLocationUri("", null, null, null, null, null);
                urlPath += "&amp;page=/_common/wap/events.jsp&amp;wbs=" + us.getId() +
                        "&amp;startid=" + record.getRecordID() + "&amp;after=true&amp;newindex=" +
                        (us.getIndex() + 1) + "&amp;oldlocation=" +
                        us.getCurrentLocId();
                OptionLink later = new OptionLink();
                later.setName(pr.lookup("Later"));
                later.setUrl(urlPath);
                eventList.add(later);
            }

            // The checks run in order, so later ones win: closed gives 'x', which beats
            // return-pending '!', which beats ack-pending '*'. A closed record that also awaits
            // acknowledgement therefore shows 'x'. Return-pending counts only when the target
            // state is non-zero.
            char marker = ' ';
            if (record.getAckPending())
                marker = '*';
            if (record.getToState() != 0 && record.getReturnPending())
                marker = '!';
            if (record.getClosed())
                marker = 'x';

            StringBuffer optionNameBuffer = new StringBuffer();
            optionNameBuffer.append(marker);
            optionNameBuffer.append(evtRngCtx.getStateText(record.getToState()).toUpperCase());
            optionNameBuffer.append(":");
            // A failed node lookup does not drop the row; the localized UNKNOWN text takes the
            // place of the equipment name.
            try {
                optionNameBuffer.append(cs.getNode(new Long(record.getEquipmentDbid()).longValue()).getDisplayName());
            }
            catch (CJException cje) {
                optionNameBuffer.append(pr.lookup("UNKNOWN"));
            }
            // The timestamp is added only on screens wider than MINLENGTH, so a screen 25 wide
            // shows state and equipment only.
            if (clientInfo.getScreenWidth() > MINLENGTH) {
                optionNameBuffer.append(" ");
                optionNameBuffer.append(FormattedEventRecord.getTimestamp(record.getGenerationTime(), eventContext));
            }

            // Cuts the label to exactly approxWidth characters, ending in an ellipsis: with
            // approxWidth 30, a 41-character label keeps its first 27 characters plus '...'.
            if (optionNameBuffer.length() > approxWidth) {
                optionNameBuffer.delete(approxWidth - 3, optionNameBuffer.length());
                optionNameBuffer.append("...");
            }
            String detailUrl = eventContext.getEncodedDetailUrl();
            StringBuffer extendedDetailUrl = new StringBuffer(detailUrl);
            // Uses "?" or "&amp;" depending on whether the detail URL already carries a query.
            if (detailUrl.indexOf("?") > -1) {
                extendedDetailUrl.append("&amp;");
            } else {
                extendedDetailUrl.append("?");
            }
            // Each row's detail link names its own record ID and asks for a GET with count 0 and
            // after=false, the same parameter set that outputDetails writes into the page context.
            extendedDetailUrl.append("startid=").append(record.getRecordID()).append("&amp;count=0&amp;");
            extendedDetailUrl.append("oldlocation=").append(us.getCurrentLocId()).append("&amp;");
            extendedDetailUrl.append("location=").append(us.getCurrentTreeLocation().getDbid()).append("&amp;");
            extendedDetailUrl.append("type=GET&amp;view=0&amp;after=false");
            OptionLink next = new OptionLink();
            next.setName(optionNameBuffer.toString());
            next.setUrl(extendedDetailUrl.toString());

            eventList.add(next);


            // The Earlier link follows the last shown record and pages backward from its ID
            // (after=false).
            if (i == endIndex && needsEarlier) {
                StringBuffer urlPath = new StringBuffer();
                urlPath.append(LocationRequest.encodeLocationUri("", null, null, null, null, null));
                urlPath.append("&amp;page=/_common/wap/events.jsp&amp;wbs=").append(us.getId());
                urlPath.append("&amp;startid=").append(record.getRecordID()).append("&amp;after=false");
                urlPath.append("&amp;newindex=").append(us.getIndex() + 1).append("&amp;oldlocation=");
                urlPath.append(us.getCurrentLocId());
                OptionLink earlier = new OptionLink();
                earlier.setName(pr.lookup("Earlier"));
                earlier.setUrl(urlPath.toString());
                eventList.add(earlier);
            }
        }

        return eventList;
    }

    /**
     * Packages the details of the first loaded event into a DetailBean.
     *
     * @param us           SmallTextUserSession object associated with operator
     * @param startId      The string representation of the start ID for these event details
     * @param extendedText True if extended text is to be displayed
     * @return DetailBean containing the display version of the alarm detail.
     * @throws com.callazo.green.common.CJException
     *
     */
    public DetailBean outputDetails(SmallTextUserSession us, String startId, boolean extendedText)
            throws CJException {
        if (evtRngCtx == null)
            throw new InvalidAlarmManagerException("range context cannot be null in order to output details");
        final DetailBean event = new DetailBean();

        // Writes the detail request's parameters into the session's topmost page context: startid
        // is replaced and the others are added.
        final CJPageContext page = us.peekContext();
        page.replaceExtraParameter("startid", startId);
        page.addExtraParameter("count", "0");
        page.addExtraParameter("location", String.valueOf(us.getCurrentTreeLocation().getDbid()));
        page.addExtraParameter("type", "GET");
        page.addExtraParameter("view", "0");
        page.addExtraParameter("after", "false");

        // The record shown is always the first loaded one; startId is only written into the page
        // context and is never used to pick the record.
        CoreEventRecord record = (CoreEventRecord) eventRecords.get(0);

        CoreDataSession cs = evtRngCtx.getCoreDataSession();

        String categoryName = eventContext.getPr().lookup("UNKNOWN");
        categoryName = record.getCategoryDisplayName(cs);
        event.setCategoryName(categoryName);

        String templateName = eventContext.getPr().lookup("Unknown");
        templateName = record.getTemplateDisplayName(cs);
        event.setTemplateName(templateName);

        // When the equipment node cannot be read, the bean gets no link and shows the localized
        // UNKNOWN text as its source.
        try {
            final CoreNode equipNode = cs.getNode(new Long(record.getEquipmentDbid()));
            // only nodes in this category that the operator may view get a navigable link
            if (equipNode.isInCategory(33554432) && (equipNode.hasViewPriv())) {
                final OptionLink link = new OptionLink();
                link.setName(equipNode.getDisplayName());
                link.setUrl(LocationRequest.encodeLocationUri(equipNode) + "&amp;oldlocation=" + us.getCurrentLocId());
                event.setNavigableLink(true);
                event.setSourceLink(link);
            } else {
                event.setNavigableLink(false);
                event.setSourceText(equipNode.getDisplayName());
            }
        }
        catch (CJException ex) {
            event.setNavigableLink(false);
            event.setSourceText(eventContext.getPr().lookup("UNKNOWN"));
        }

        event.setStateText(evtRngCtx.getStateText(record.getToState()).toUpperCase());

        event.setTimestampDisplay(FormattedEventRecord.getTimestamp(record.getGenerationTime(), eventContext));

        event.setToDoDisplay(FormattedEventRecord.createToDoString(record, eventContext));

        event.setShortText(record.getShortText());

        // Long text is copied only when extendedText is set; otherwise longText stays null and
        // textExtended is false.
        if (extendedText) {
            event.setTextExtended(true);
            event.setLongText(record.getLongText());
        } else {
            event.setTextExtended(false);
        }
        return event;
    }

    /**
     * getDetailMenuOptions
     *
     * @return A list of OptionLinks that represent the standard options available
     *         for event details.
     * @throws CJException If anything went wrong
     */
    public List getDetailMenuOptions() throws CJException {
        ArrayList menuList = new ArrayList();
        // Only the EDITMENU content type is served; any other type leads to the CJException below,
        // which DetailMenuServlet turns into a forward to the events page.
        if (eventContext.isContentType() && eventContext.contentType.equals("EDITMENU")) {
            SmallTextUserSession us = (SmallTextUserSession) eventContext.getSession();
            Operator oper = us.getOperator();
            PropertyResource sTextPr = new PropertyResource(oper.getUserLocale(), "SmallText");
            PropertyResource buttonPr = new PropertyResource(oper.getUserLocale(), "ButtonText");

            // Each right comes as a critical and a non-critical privilege; the event's critical
            // flag picks which of the pair applies below.
            boolean canAckNonCritical = oper.hasFunctionalPrivilege(207);
            boolean canAckCritical = oper.hasFunctionalPrivilege(208);
            boolean canForceNonCritical = oper.hasFunctionalPrivilege(218);
            boolean canForceCritical = oper.hasFunctionalPrivilege(219);
            boolean canDeleteNonCritical = oper.hasFunctionalPrivilege(209);
            boolean canDeleteCritical = oper.hasFunctionalPrivilege(210);

            // The record is fetched by start ID here rather than taken from eventRecords, which
            // the one-argument constructor leaves unloaded.
            CoreEventRecord event = CoreEventRecordManager.selectRecord(eventContext.getStartID());
            final boolean eventCritical = event.getCritical();
            final boolean canAck = (eventCritical && canAckCritical) || (!eventCritical && canAckNonCritical);
            final boolean canForce = (eventCritical && canForceCritical) || (!eventCritical && canForceNonCritical);
            final boolean canDelete = (eventCritical && canDeleteCritical) || (!eventCritical && canDeleteNonCritical);

            long startId = eventContext.getStartID();
            // The List and Details links are always present, in that order, ahead of any action
            // links.
            final OptionLink listLink = new OptionLink();
            listLink.setUrl(LocationRequest.encodeLocationUri("", "action-set", "events", null, null, null));
            listLink.setName(sTextPr.lookup("List"));
            menuList.add(listLink);

            final StringBuffer detailUrl = new StringBuffer();
            detailUrl.append(LocationRequest.encodeLocationUri("", null, null, null, null, null))
                    .append("&page=/_common/servlet/wap/detail");
            // Only this query part goes through CJIO.urlQuery; the location parameters are
            // appended after it without passing through it.
            StringBuffer parametersToEscape =
                    new StringBuffer("?startid=").append(startId).append("&type=GET&view=0&after=false")
                            .append("&count=0");
            detailUrl.append(CJIO.urlQuery(parametersToEscape.toString())).append("&oldlocation=").append(us.getCurrentLocId())
                    .append("&location=")
                    .append(us.getCurrentTreeLocation().getDbid());
            final OptionLink detailsLink = new OptionLink();
            detailsLink.setName(buttonPr.lookup("Details"));
            detailsLink.setUrl(detailUrl.toString());
            menuList.add(detailsLink);

            // Acknowledge appears only while acknowledgement is pending and the operator holds the
            // matching privilege.
            if (event.getAckPending() && canAck) {
                menuList.add(createEventActionMenuOption(buttonPr.lookup("Acknowledge"), "ACK", startId));
            }

            // Force Normal needs an open event with a non-zero target state that awaits return,
            // plus the matching privilege.
            final boolean isEventReturnAble = !(event.getClosed()) && (event.getToState() != 0) && event.getReturnPending();
            if (isEventReturnAble && canForce) {
                menuList.add(createEventActionMenuOption(buttonPr.lookup("Force_Normal"), "RTN", startId));
            }

            // Delete depends on the privilege alone, whatever the event's state.
            if (canDelete) {
                menuList.add(createEventActionMenuOption(buttonPr.lookup("Delete"), "DEL", startId));
            }
        } else {
            System.out.println("is Content Type = " + eventContext.isContentType());
            System.out.println("content type = " + eventContext.contentType);
            throw new CJException("Invalid content type for detail menu request.");
        }
        return menuList;
    }

    /**
     * Builds an action link on the context's encoded action URL, joining with '&' if the URL
     * already has a '?' and with '?' otherwise, then adds type, startid, count=1 and view=0. For
     * example, type ACK with start ID 42 on a URL without a query yields
     * ...?type=ACK&startid=42&count=1&view=0.
     */
    private OptionLink createEventActionMenuOption(String optionName, String type, long startId) {
        String urlStart = eventContext.getEncodedActionUrl();

        if (urlStart.indexOf("?") > -1) {
            urlStart = urlStart + "&";
        } else {
            urlStart = urlStart + "?";
        }

        final OptionLink menuOption = new OptionLink();
        menuOption.setName(optionName);
        StringBuffer deleteUrl = new StringBuffer(urlStart).append("type=").append(type).append("&startid=");
        deleteUrl.append(startId).append("&count=1&view=0");
        menuOption.setUrl(deleteUrl.toString());
        return menuOption;
    }
}
