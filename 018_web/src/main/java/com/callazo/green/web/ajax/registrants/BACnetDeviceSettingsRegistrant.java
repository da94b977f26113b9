/*
 * Serves the BACnet device settings table to the browser through a WebBACnetDiscoveryManager in
 * bacnet_settings display mode. handleQuery dispatches on the "command" parameter to load, sort or
 * re-fetch table data, or to set a download option on chosen rows. handleChange passes cell edits
 * to the manager and turns a failure into an XML error message, localized through a StaticText
 * PropertyResource. Helper methods pull sort keys, row ids and the option value from children of
 * the "command" parameter.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.discovery.bacnet.WebBACnetDiscoveryManager;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A registrant that handles the BACnet Device Settings queries and edits.
 * It works on the BACnet devices whose settings can be modified, e.g. their download options.
 */
public class BACnetDeviceSettingsRegistrant extends CjxRegistrant {

    private static final CJTrace trace = new CJTrace(BACnetDeviceSettingsRegistrant.class);
    public static final String networkNumber = "networknumber";
    public static final String command = "command";
    /**
     * Bound to the operator's locale when the registrant is built; it is used only for error text.
     */
    private PropertyResource resource;

    public enum Command {
        changedData, initializeData,  sortData, setDownloadOption
    }
    WebBACnetDiscoveryManager discoveryManager;


    public BACnetDeviceSettingsRegistrant(WebBrowserSession session) {
        super(session);
        resource = new PropertyResource(session.getOperator().getUserLocale(), "StaticText");
        discoveryManager = new WebBACnetDiscoveryManager(session, WebBACnetDiscoveryManager.DisplayMode.bacnet_settings);
    }

    public List handleQuery(XValueQueryPayload queryPayload) {
        if (trace.general)
            trace.info("handleQuery: queryPayload=[" + queryPayload.toString() + "]");

        final QueryParameters parms = queryPayload.getParms();
        // An unknown command string makes valueOf throw IllegalArgumentException, and nothing here
        // catches it.
        Command discoveryCommand = Command.valueOf(parms.getParameter(command).getValue());

        if (trace.general)
            trace.info("handleQuery. command=[" + discoveryCommand + "]");

        switch (discoveryCommand) {
            case changedData:
                return discoveryManager.getChangedData();
            case initializeData:
                return discoveryManager.initializeData();
            case sortData:
                discoveryManager.setSort(getSortOrder(parms));
                return discoveryManager.sortData();
            case setDownloadOption:
                // The option is applied to every listed row, then the changed rows are returned so
                // the client sees the new values.
                discoveryManager.setDownloadOptions(getRowIds(parms), getOptionValue(parms));
                return discoveryManager.getChangedData();
        }
        // All four constants have a case above, so a valid command never reaches this line.
        return Collections.EMPTY_LIST;
    }

    public List<SimpleXmlStringPayload> handleChange(XValueChangesetPayload changesetPayload) {
        final List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload>();

        try {
            discoveryManager.applyChanges(changesetPayload.getChangeSet());
        } catch (AbstractDataSourceCallbackException e) {
            String msg = "";
            // A message containing "Dev_change_fail_" is treated as a resource key and looked up
            // on its own. Any other message is appended to the general failure text, for example
            // the general text followed by a space and the raw message.
            if (e.getMessage().contains("Dev_change_fail_")) {
                msg = resource.lookup(e.getMessage());
            } else {
                msg = resource.lookup("Dev_change_fail_general") + " " + e.getMessage();
            }
            // The error is returned to the client as a payload, not thrown, so the change request
            // still completes.
            messagePayloads.add(new SimpleXmlStringPayload( createErrorMessage(msg)));
            trace.error("Failed to set value in bacnet discovery table. Msg: " + msg, e);
        }
        return messagePayloads;
    }

    /**
     * An empty input gives the shared empty list; otherwise the result holds one
     * SimpleXmlStringPayload per string, in input order.
     */
    public List createPayLoads(List<String> messages)
    {
        if (messages.size() == 0) {
            return Collections.EMPTY_LIST;
        }

        List payloads = new ArrayList();

        Iterator iterator = messages.iterator();
        while (iterator.hasNext()) {
            String message = (String) iterator.next();
            payloads.add(new SimpleXmlStringPayload(message));
        }

        return payloads;
    }

    /**
     * Retrieves the new sort order from the command parameter.
     * @param params the query parameters
     * @return - array of sort values in the new sort order.
     */
    public String[] getSortOrder(QueryParameters params) {

        QueryParameter command = params.getParameter("command");
        QueryParameter[] sorts = command.getParameters("value_id");
        String[] sortOrder = new String[sorts.length];
        for (int i = 0; i < sorts.length; i++) {
            sortOrder[i] = sorts[i].getValue();
        }
        return sortOrder;
    }

    /**
     * The download_option value must match a DownloadOptionSetting constant name exactly, or
     * valueOf throws IllegalArgumentException.
     */
    public CoreHWDevice.DownloadOptionSetting getOptionValue(QueryParameters params) {
        QueryParameter command = params.getParameter("command");
        String optionString = command.getParameter("download_option").getValue();
        return CoreHWDevice.DownloadOptionSetting.valueOf(optionString);
    }

    /**
     * Row ids keep the order of the rowId children; none yields an empty list.
     */
    private List<String> getRowIds(QueryParameters params) {
        List<String> values = new ArrayList<String>();

        QueryParameter[] rowIdParameters = params.getParameter("command").getParameters("rowId");
        for (int i = 0; i < rowIdParameters.length; i++) {
            values.add(rowIdParameters[i].getValue());
        }
        return values;
    }
    private String createErrorMessage(String msg) {
        // The message passes through CJIO.xml before it is wrapped in the ERROR_MESSAGE element.
        return "<ERROR_MESSAGE>" + CJIO.xml(msg) + "</ERROR_MESSAGE>";
    }

    @Override
    public void close(){
        super.close();
        if(discoveryManager != null)
            discoveryManager.close();
    }
}
