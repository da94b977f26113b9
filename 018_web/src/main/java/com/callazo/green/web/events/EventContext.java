/*
 * Collects the parameters of an event request (get, acknowledge, clear, delete, return and so on)
 * from servlet request parameters and holds the per-request session, localized text, formatting
 * info and response generator. The servlet constructor delegates to the map constructor, then
 * keeps the request and response and rewrites the URLs for small-text sessions. The map
 * constructor's order matters: the session and classification must be set before parameters are
 * parsed, because a usercreated request reads both. Parsing must also come before
 * mapServiceRequestType, which reads requestType and view. A parameter that is absent keeps the
 * default set by initializeObject.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.LocaleSpecificInfo;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;
import com.callazo.green.web.util.AbstractResponseGenerator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventContext
{
    /**
     * Classifications passed to the constructors; Action and Request cause a web browser session
     * to be marked navigated when usercreated is true.
     */
    public static final int ClassAction = 0;
    public static final int ClassRequest = 1;
    public static final int ClassUpdate = 3;

    /**
     * Codes compared with the type parameter; ACK, CLR, DEL and RTN map to service request numbers
     * and all others map to 0.
     */
    public static final String ActTypeAck = "ACK";
    public static final String ActTypeDetail = "DET";
    public static final String ActTypeClear = "CLR";
    public static final String ActTypeReturn = "RTN";
    public static final String ActTypeDelete = "DEL";
    public static final String ActTypeNote = "NOT";
    public static final String ActTypeInstruction = "INS";
    public static final String ActTypeUpdate = "UPD";
    public static final String ActTypeGet = "GET";

    public static final String ContentEvtEditMenu = "EDITMENU";

    // parameters for the equip ack request
    public String requestType;
    public String contentType;
    public long locationDbid;
    public long startID;      // start id for get request
    public long startTime;      // start time for get request
    public long endTime;      // end time for get request
    public int view;
    public boolean after;
    public int maxSize;

    private int count;
    public String notes;
    /**
     * Filled from the cats parameter; left as an empty list when cats is absent, ~all or
     * ~allbutsystem.
     */
    private List alarmTypes;
    public int startToDo;
    public String seq;
    public long startIncidentId;
    public int dbidLevel;
    /**
     * Both default to true and change only when their parameter is present, where any value other
     * than exactly "true" gives false.
     */
    public boolean critical = true;
    public boolean noncritical =  true;
    public boolean notFound = false;

    private HttpServletRequest request;
    private HttpServletResponse response;

    // data accumulated during event processing
    private PlatformUserSession session;
    /**
     * Stays -1 until mapServiceRequestType runs at the end of the map constructor.
     */
    private int serviceRequestType = -1;
    private PropertyResource pr = null;
    private LocaleSpecificInfo lsi = null;
    private AbstractResponseGenerator generator = null;
    private int eventClassification = -1;
    /**
     * Default paths; for a SmallTextUserSession both are replaced with encoded forms.
     */
    private String encodedDetailUrl = "/_common/servlet/wap/detail";
    private String encodedActionUrl = "/_common/servlet/eventaction";

    public EventContext()
    {
        initializeObject();
    }

    public EventContext(HttpServletRequest req, HttpServletResponse resp, int eventClassification)
            throws CJInvalidSessionException, ServletException, IOException, UnsupportedEncodingException
    {
        this(eventClassification, AbstractResponseGenerator.create(req, resp),
                PlatformUserSession.findCurrentSession(req), req.getParameterMap());
        this.response = resp;
        this.request = req;
        // The session field was already set by the delegated constructor, so the check sees the
        // current user session.
        if (session instanceof SmallTextUserSession) {
            // The detail URL becomes an encoded location URI with page= and the default detail
            // path appended.
            encodedDetailUrl = SmallTextUserSession.encodeURL(
                                        LocationRequest.encodeLocationUri("", null, null, null, null, null) + "&page=" + encodedDetailUrl, resp);
            encodedActionUrl = SmallTextUserSession.encodeURL(encodedActionUrl, resp);
        }
    }

    public EventContext(int eventClassification, AbstractResponseGenerator generator, PlatformUserSession us,
                        Map<String, String[]> attributeMap)
    {
        // Set before parameters are parsed, because handleUserAction reads it.
        this.eventClassification = eventClassification;
        initializeObject();
        // Must follow initializeObject, which resets session to null, and precede
        // initializeParameters, which may call navigated on it.
        this.session = us;


        initializeParameters(attributeMap);

        this.generator = generator;

        // The operator's locale selects the StaticText property resource and, with the session's
        // date and time formats, the LocaleSpecificInfo.
        Locale Operatorlocale = session.getOperator().getUserLocale();
        pr = new PropertyResource(Operatorlocale, "StaticText");
        lsi = new LocaleSpecificInfo(Operatorlocale, session.getDateFormat(),
                session.getTimeFormat());
        // Runs last because it reads the parsed type and view.
        mapServiceRequestType();

    }

    /**
     * Tell the session a user action occured on an Event.
     * A web browser session is marked as navigated for action and request events.
     *
     */
    private void handleUserAction()
    {
        if (session instanceof WebBrowserSession && (eventClassification == EventContext.ClassAction ||
                eventClassification == EventContext.ClassRequest)) {
            session.navigated();
        }
    }


    /**
     * The attribute map may have all sorts of weird entries. This is combing out the events-only
     * related attributes we are interested.
     *
     * @param map Incoming attributes as a Map<String, String[]>" as from req.getParameterMap()
     */
    private void initializeParameters(Map map)
    {
       // This will strip the arrays out of the java map of attributes.
        Map<String, String> sanitizedMap = new HashMap<String, String>();

        // Each entry keeps only the first value of its array under a lowercased key; two names
        // that differ only in case, such as Type and type, collapse into one, and the one iterated
        // last wins.
        Iterator attributeValueIterator = map.entrySet().iterator();
        while (attributeValueIterator.hasNext()) {
            Map.Entry attrValuePair = (Map.Entry) attributeValueIterator.next();
            String paramName = ((String) attrValuePair.getKey()).toLowerCase();
            String paramValue = ((String[]) attrValuePair.getValue())[0];
            sanitizedMap.put(paramName.toLowerCase(), paramValue);
        }
        String paramValue;

        // Lookups use lowercase names, so request parameter names match regardless of case.
        paramValue = getParameter("type", sanitizedMap);
		if (paramValue != null) requestType = paramValue;

        paramValue = getParameter("content", sanitizedMap);
		if (paramValue != null) contentType = paramValue;

        paramValue = getParameter("location", sanitizedMap);
		// Numeric parameters are parsed directly, so a non-numeric value throws
		// NumberFormatException out of the constructor.
		if (paramValue != null) locationDbid = Long.parseLong(paramValue);

        paramValue = getParameter("startid", sanitizedMap);
		if (paramValue != null) startID = Long.parseLong(paramValue);

        paramValue = getParameter("starttime", sanitizedMap);
		if (paramValue != null) startTime = Long.parseLong(paramValue);

        paramValue = getParameter("endtime", sanitizedMap);
		if (paramValue != null) endTime = Long.parseLong(paramValue);

        paramValue = getParameter("view", sanitizedMap);
		if (paramValue != null)	view = Integer.parseInt(paramValue);

        paramValue = getParameter("after", sanitizedMap);
		// Only the exact string "true" sets after; "TRUE" or "1" give false.
		if (paramValue != null)	after = paramValue.equals("true");

        paramValue = getParameter("count", sanitizedMap);
		if (paramValue != null) count = Integer.parseInt(paramValue);

        paramValue = getParameter("notes", sanitizedMap);
		if (paramValue != null) notes = paramValue;

        paramValue = getParameter("maxsize", sanitizedMap);
		if (paramValue != null) maxSize = Integer.parseInt(paramValue);

        paramValue = getParameter("cats", sanitizedMap);
		// A value such as "a,b" yields the list [a, b]; the list from Arrays.asList has a fixed
		// size.
		if (paramValue != null && !paramValue.equals("~all") && !paramValue.equals("~allbutsystem")) {
            String[] types = paramValue.split(",");
			alarmTypes = Arrays.asList(types);
		}

        paramValue = getParameter("todo", sanitizedMap);
		if (paramValue != null)	startToDo = Integer.parseInt(paramValue);

        paramValue = getParameter("incident", sanitizedMap);
		if (paramValue != null)	startIncidentId = Long.parseLong(paramValue);

        paramValue = getParameter("seq", sanitizedMap);
		if (paramValue != null)	seq = paramValue;

        paramValue = getParameter("notfound", sanitizedMap);
		if (paramValue != null) notFound = "true".equals(paramValue);

        paramValue = getParameter("critical", sanitizedMap);
        if (paramValue != null) critical =  "true".equals(paramValue);

        paramValue = getParameter("noncritical", sanitizedMap);
        if (paramValue != null) noncritical =  "true".equals(paramValue);

        // Only exactly "true" counts as a user-created action.
        boolean userCreated = "true".equals(getParameter("usercreated", sanitizedMap));
        if (userCreated) {
            handleUserAction();
        }
    }

    private String getParameter(String name, Map<String,String> map)
    {
        return map.get(name);
    }

    /**
     * With view 0, ACK maps to 103, otherwise 111; CLR maps to 108 for view 0, 109 for view 1,
     * otherwise 112; DEL maps to 104, RTN to 105 and anything else to 0. With the default view of
     * -1, ACK gives 111 and CLR gives 112.
     */
    private void mapServiceRequestType()
    {
        if (requestType.equals(ActTypeAck))
        {

			if(view == 0) serviceRequestType = 103;
            else serviceRequestType = 111;

        }
        else if (requestType.equals(ActTypeClear))
        {

			if(view == 0) serviceRequestType = 108;
			else if(view == 1) serviceRequestType = 109;
            else serviceRequestType = 112;
        }
        else if (requestType.equals(ActTypeDelete))
        {
			serviceRequestType = 104;
        }
        else if (requestType.equals(ActTypeReturn))
        {
			serviceRequestType = 105;
        }
        else  {
            serviceRequestType = 0;
        }
    }

    /**
     * Defaults for an absent parameter; requestType starts as GET, so mapServiceRequestType never
     * sees null unless a caller assigns it.
     */
    private void initializeObject()
    {
        this.requestType = ActTypeGet;
        this.startID = 0;
        this.startTime = 0;
        this.endTime = 0;
        this.locationDbid = 0;
        this.view = -1;
        this.after = true;
        this.maxSize = 2000;
        this.count = 1;
        this.notes = "";
        this.startToDo = 8;
        this.startIncidentId = 0;
        this.dbidLevel = 0;
        this.session = null;
        this.seq = null;
        this.alarmTypes = new ArrayList();

    }

    /**
     * Compares the session's UI type string; EventResponseFactory uses this and isWap to choose a
     * response class.
     */
    public boolean isLvl5()
    {
        return ((session).getUIType().equals("lvl5"));
    }

    public boolean isWap()
    {
        return ((session).getUIType().equals("wap"));
    }

    public String getRequestType() {
        return requestType;
    }

    public int getView() {
        return view;
    }

    public int getStartToDo() {
        return startToDo;
    }

    public long getStartID() {
        return startID;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartIncidentId() {
        return startIncidentId;
    }

    public int getServiceRequestType() {
        return serviceRequestType;
    }

    public PlatformUserSession getSession() {
        return session;
    }

    public PropertyResource getPr() {
        return pr;
    }

    public LocaleSpecificInfo getLsi() {
        return lsi;
    }

    public String getSeq() {
        return seq;
    }

    public AbstractResponseGenerator getGenerator() {
        return generator;
    }

    public boolean isGet()
    {
        return (requestType.equals(ActTypeGet));
    }

    public int getEventClassification() {
        return eventClassification;
    }

    public String  getEncodedDetailUrl() {
        return encodedDetailUrl;
    }

    public String getEncodedActionUrl() {
        return encodedActionUrl;
    }


    public int getCount() {
        return count;
    }

    /**
     * True whenever a content parameter was supplied.
     */
    public boolean isContentType()
    {
        return (contentType != null);
    }

    /**
     * True only when no content parameter was supplied and a request type is set.
     */
    public boolean isRequestType()
    {
        return (contentType == null && requestType != null);
    }

    public List getAlarmTypes() {
        return alarmTypes;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public boolean isNoncritical() {
        return noncritical;
    }

    public void setNoncritical(boolean noncritical) {
        this.noncritical = noncritical;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }
}
