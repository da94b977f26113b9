package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;

/**
 * Hierarchical Dataset Container for the status of a CCN discovery, as the discovery page polls it:
 * one row ("status") whose cells are the state of the connection to the gateway, the page's main
 * message, whether a discovery can start, the messages of the running discovery, the address being
 * tried, the counts of devices and the log.
 */
public class HdsStatusContainer {
    private static final String ROW = "status";

    public enum ColId {
        CommState, CommunicationStatus, MainMessage, DiscoveryReadyStateMessage, UserMessage,
        FailureMessage, TerminationStatus, AttemptingStatus, DevicesToDiscover, DevicesDiscovered, StatusLog
    }

    private final HierarchicalDataset status = new HierarchicalDataset();
    /** The address being tried; null before the first. */
    private Object attemptingStatus;

    public HdsStatusContainer() {
        status.reset();
        status.setId("status");
        status.setRecurse(false);
        HierarchicalDatasetRow row = status.createRow(ROW);
        for (ColId col : ColId.values())
            row.append(status.createCell(col.name()));
        status.append(row);
        initializeStatusValues(true);
    }

    private void set(ColId col, String value) {
        synchronized (status) {
            try {
                status.getCurrentTable().findHdsRow(ROW).getCell(col.name()).setValue(value == null ? "" : value).setChanged(true);
            } catch (CellNotFoundException e) {
                // every cell is made by the constructor
            }
        }
    }

    /**
     * Empties the values of a discovery run: the counts, the address tried and, with messages, the
     * messages of the run and its log.
     */
    public void initializeStatusValues(boolean messages) {
        synchronized (status) {
            attemptingStatus = null;
            set(ColId.AttemptingStatus, "");
            set(ColId.DevicesToDiscover, "0");
            set(ColId.DevicesDiscovered, "0");
            if (messages) {
                set(ColId.UserMessage, "");
                set(ColId.FailureMessage, "");
                set(ColId.TerminationStatus, "");
                set(ColId.StatusLog, "");
            }
        }
    }

    /**
     * @param code    the error number of the connection's state ("" when it is available)
     * @param message the text of the connection's state
     */
    public void setCommunicationStatus(String code, String message) {
        set(ColId.CommState, code);
        set(ColId.CommunicationStatus, message);
    }

    public void setCommState(String code) {
        set(ColId.CommState, code);
    }

    public void setMainMessage(String message) {
        set(ColId.MainMessage, message);
    }

    /** Why a discovery can't start now; "" when it can. */
    public void setDiscoveryReadyStateMessage(String message) {
        set(ColId.DiscoveryReadyStateMessage, message);
    }

    public void setUserMessage(String message) {
        set(ColId.UserMessage, message);
    }

    public void setFailureMessage(String message) {
        set(ColId.FailureMessage, message);
    }

    /** How the discovery ended. */
    public void setTerminationStatus(String message) {
        set(ColId.TerminationStatus, message);
    }

    public void setAttemptingStatus(Object address) {
        synchronized (status) {
            attemptingStatus = address;
            set(ColId.AttemptingStatus, address == null ? "" : address.toString());
        }
    }

    /** The address being tried; null before the first. */
    public Object getAttemptingStatus() {
        return attemptingStatus;
    }

    public void setDevicesToDiscover(String count) {
        set(ColId.DevicesToDiscover, count);
    }

    public void setDevicesDiscovered(String count) {
        set(ColId.DevicesDiscovered, count);
    }

    /** The log of the discovery as html. */
    public void setStatusLog(String html) {
        set(ColId.StatusLog, html);
    }

    /** The status as the dataset's XML. */
    @Override
    public String toString() {
        synchronized (status) {
            return status.asPrettyXml();
        }
    }
}
