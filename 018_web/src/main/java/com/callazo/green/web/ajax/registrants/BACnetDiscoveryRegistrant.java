/*
 * Drives the BACnet discovery table for one browser session through a WebBACnetDiscoveryManager in
 * bacnet_discovery display mode. handleQuery turns the "command" parameter into a Command and
 * refreshes the session's navigation timeout for user-initiated commands. It then forwards the
 * call, usually with the selected row ids, to the manager and returns the manager's payload list.
 * Runtime failures after the manager is closed, or from a zombie data session, become an empty
 * reply. handleChange forwards table edits and only traces failures.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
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
import java.util.List;

/**
 * A registrant that handles the BACnet Discovery queries and edits.
 * It provides information about the BACnet devices as well as the actions available to each device.
 */
public class BACnetDiscoveryRegistrant extends CjxRegistrant {

  private static final CJTrace trace = new CJTrace(BACnetDiscoveryRegistrant.class);
  public static final String networkNumber = "networknumber";
  public static final String command = "command";

  /**
   * isUserInitiated is true unless a constant overrides it. changedData and initializeData return
   * false, so these two requests do not refresh the navigation timeout.
   */
  public enum Command {
    changedData {
      @Override
      public boolean isUserInitiated() {
        return false;
      }
    },
    initializeData {
      @Override
      public boolean isUserInitiated() {
        return false;
      }
    },
    sortData,

    locateDevices,
    locateAllDevices,
    deepScanDevice,
    importDevice,
    importParams,
    downloadDevice,
    downloadParams,
    downloadSchedules,
    downloadBbmd,
    startCurrentTask,
    deleteDevice,
    deletePrograms,
    cancel,
    getRnetConnectionStatus,
    mismatchDetails,
    clearLogs,
    showDetails,
    ;

    public boolean isUserInitiated() {
      return true;
    }
  }

  WebBACnetDiscoveryManager discoveryManager;

  public BACnetDiscoveryRegistrant(WebBrowserSession session) {
    super(session);
    discoveryManager = new WebBACnetDiscoveryManager(session, WebBACnetDiscoveryManager.DisplayMode.bacnet_discovery);
  }

  public List handleQuery(XValueQueryPayload queryPayload) {
    if (trace.general)
      trace.info("handleQuery: queryPayload=[" + queryPayload.toString() + "]");

    final QueryParameters parms = queryPayload.getParms();
    // An unknown command string throws IllegalArgumentException here, before the try block, so it
    // is never turned into an empty reply.
    Command discoveyCommand = Command.valueOf(parms.getParameter(command).getValue());

    if (trace.general)
      trace.info("handleQuery. command=[" + discoveyCommand + "]");


    // Calls wbs.navigated for every command except changedData and initializeData.
    if (discoveyCommand.isUserInitiated()) {
      updateNavigationTimeout();
    }

    try {
      switch (discoveyCommand) {
        case changedData:
          return discoveryManager.getChangedData();
        case initializeData:
          // Details are shown only when show_details is exactly "true"; a missing parameter gives
          // null and so false.
          discoveryManager.setDetails("true".equals(getCommandParam(parms,"show_details")));
          // The sort order is stored before initializeData runs, so the first load already uses
          // the client's column order.
          discoveryManager.setSort(getSortOrder(parms));
          return discoveryManager.initializeData();
        case sortData:
          discoveryManager.setSort(getSortOrder(parms));
          return discoveryManager.sortData();

        case locateDevices:
          return discoveryManager.locateDevices();
        case locateAllDevices:
          return discoveryManager.locateAllDevices();
        case deepScanDevice:
          return discoveryManager.checkStatus(getRowIds(parms));
        case importDevice:
          return discoveryManager.importDevices(getRowIds(parms));
        case downloadDevice:
          return discoveryManager.downloadDevices(getRowIds(parms));
        case importParams:
          return discoveryManager.uploadParams(getRowIds(parms));
        case downloadParams:
          return discoveryManager.downloadParams(getRowIds(parms));
        case downloadSchedules:
          return discoveryManager.downloadSchedules(getRowIds(parms));
        case downloadBbmd:
          return discoveryManager.downloadBbmd(getRowIds(parms));
        case startCurrentTask:
          return discoveryManager.startCurrentTasks(getRowIds(parms));
        case deleteDevice:
          // The delete runs first; the changed rows are then returned so the client's table
          // reflects it.
          discoveryManager.deleteDevice(getRowIds(parms));
          return discoveryManager.getChangedData();
        case deletePrograms:
          discoveryManager.deletePrograms(getRowIds(parms));
          return discoveryManager.getChangedData();
        case cancel:
          return discoveryManager.cancelProcess();
        case getRnetConnectionStatus:
          // Always answers with an empty list without touching the manager.
          return Collections.emptyList();
        case mismatchDetails:
          return discoveryManager.getMismatchDetails(getRowIds(parms));
        case clearLogs:
           return discoveryManager.clearLogs();
        case showDetails:
          return discoveryManager.resetDetails("true".equals(getCommandParam(parms, "show_details")));
        // Every constant has a case above, so this branch only logs a fault if no case matches.
        default:
          CJProduct.logFault("BACnetDiscoveryRegistrant issued an invalid command. \"command\"");
          return Collections.emptyList();
      }
    } catch (RuntimeException e) {
      // Failures after close, or from a zombie data session, are swallowed as an empty reply; any
      // other runtime exception propagates.
      if (discoveryManager.isClosed() || e instanceof CoreDataSession.ZombieException) {
        return Collections.emptyList();
      }
      throw e;
    }
  }

  private void updateNavigationTimeout() {
    wbs.navigated();
  }

  public List<SimpleXmlStringPayload> handleChange(XValueChangesetPayload changesetPayload) {
    final List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload>();
    try {
      discoveryManager.applyChanges(changesetPayload.getChangeSet());
    } catch (AbstractDataSourceCallbackException e) {
      trace.error("Failed to set value in bacnet discovery table", e);
    }

    return messagePayloads;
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

  private List<String> getRowIds(QueryParameters params) {
    List<String> values = new ArrayList<String>();

    QueryParameter[] rowIdParameters = params.getParameter("command").getParameters("rowId");
    for (int i = 0; i < rowIdParameters.length; i++) {
      values.add(rowIdParameters[i].getValue());
    }
    return values;
  }

  /**
   * Returns null when the named child is missing; the "command" parameter itself must exist.
   */
  private String getCommandParam(QueryParameters params, String param) {
    QueryParameter p = params.getParameter("command").getParameter(param);
    if (p != null) {
      return p.getValue();
    }
    return null;
  }

  private boolean getAutoImport(QueryParameters params) {
    QueryParameter param = params.getParameter("command").getParameter("AutoImport");
    // True only when an AutoImport child exists with the exact value "true".
    return (param != null) && "true".equals(param.getValue());
  }

  @Override
  public void close(){
    // The superclass closes before the manager does.
    super.close();
    if(discoveryManager != null)
      discoveryManager.close();
  }
}
