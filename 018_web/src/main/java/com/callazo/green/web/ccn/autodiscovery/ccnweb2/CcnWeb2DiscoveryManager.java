/*
 * Drives device discovery for one web browser session. It builds a connection manager from the
 * current location and delegates device lists, sorting, logs and downloads to a
 * CcnWeb2DiscoveryWorker. Callers set the scan ranges, geo id and table flag, then call start,
 * which runs run on a new thread unless a run is already in progress. run reports failures to the
 * worker's consumer and always clears the in-progress flag. Status polling returns nothing until
 * findAssigned has succeeded once, after which it refreshes the HdsStatusContainer shared with the
 * worker; close releases the worker.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ccn.AddressRange;
import com.callazo.green.core.ccn.CVuDiscovery;
import com.callazo.green.core.ccn.CcnDiscoveryException;
import com.callazo.green.core.ccn.DeviceTypeMismatchException;
import com.callazo.green.core.ccn.SetupPageContext;
import com.callazo.green.core.comm.FDSetup;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.web.ajax.payload.SimpleXmlDocumentPayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ccn.autodiscovery.DiscoveryConnectionManagerInterface;
import com.callazo.green.web.ccn.autodiscovery.DiscoveryConsumer;
import com.callazo.green.web.ccn.autodiscovery.DiscoveryManagerInterface;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to discover and observe devices.
 */
public class CcnWeb2DiscoveryManager implements DiscoveryManagerInterface, Runnable
{
    private static final CJTrace trace = new CJTrace(CcnWeb2DiscoveryManager.class);

    /**
     * Does the discovery itself and holds the device lists; it writes into the same
     * discoveryStatus container as this class.
     */
    private CcnWeb2DiscoveryWorker uiDiscoverWorker;
    /**
     * Read by run on the discovery thread; values set before start are visible there because
     * Thread.start publishes earlier writes.
     */
    private List<AddressRange> scanRangeList;
    private Long geoDbid;
    private boolean discoverTables;
    private HdsStatusContainer discoveryStatus;

    /**
     * Returned by status polling before initialization, and the same instance is handed out on
     * every such call.
     */
    private List<SimpleXmlStringPayload> emptyPayload = new ArrayList<SimpleXmlStringPayload>();

    /**
     * Replaced by a fresh manager during status polling whenever it is invalid.
     */
    private DiscoveryConnectionManagerInterface connection;

    private WebBrowserSession wbs = null;
          
    /**
     * Guarded by this object's monitor in start and run; it is true from a successful start until
     * run finishes.
     */
    private boolean discoveryInProgress = false;
    /**
     * Set only by a successful findAssigned, and it gates getAutoDiscoveryStatusList.
     */
    private boolean initialized = false;
    private PropertyResource staticText;

    public CcnWeb2DiscoveryManager(WebBrowserSession wbs)
    {
        this.wbs = wbs;

        discoveryStatus = new HdsStatusContainer();
        staticText = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");

        connection = new CcnWeb2ConnectionManager(wbs.getCurrentLocation());
        uiDiscoverWorker = new CcnWeb2DiscoveryWorker(connection.getCcnIpConnection(), wbs, discoveryStatus);
        // discoverTables still holds its default of false here; run sets it again with the value
        // current at that time.
        uiDiscoverWorker.setDiscoverTables(discoverTables);

        // On failure, code "71" is passed together with the localized reason; otherwise an empty
        // code goes with Connection_Available.
        if (!connection.isValid())
            discoveryStatus.setCommunicationStatus("71", staticText.lookup(connection.getStatusKey()));
        else
            discoveryStatus.setCommunicationStatus("", staticText.lookup("Connection_Available"));
    }

    /**
     * Does nothing, so a running discovery thread keeps going.
     */
    public void stop()
    {
    }

    /* -------------------------------------------- ui worker ------------------------------------- */
    public CcnWeb2DiscoveryWorker getUiDiscoverWorker()
    {
        return uiDiscoverWorker;
    }

    /* -------------------------------------------- device specific ------------------------------------- */

    public List<SimpleXmlStringPayload> getDiscoveredDeviceList()
    {
        return uiDiscoverWorker.getDiscoveredDeviceList();
    }

    /**
     * Returns emptyPayload until findAssigned has succeeded. After that it retries the connection
     * if it is invalid, refreshes the main, communication and ready-state messages, and then
     * returns the worker's status.
     */
    public List<SimpleXmlStringPayload> getAutoDiscoveryStatusList()
    {
        if (!initialized)
            return emptyPayload;

        // if not valid, try that...
        if (!connection.isValid())
        {
            // A new manager repeats the group lookup, so a gateway that has come up since the last
            // poll is picked up without a new session.
            connection = new CcnWeb2ConnectionManager(wbs.getCurrentLocation());
            if (connection.isValid())
                discoveryStatus.setCommState("");
        }

        if (uiDiscoverWorker.getDeviceCount() == 0)
            discoveryStatus.setMainMessage(staticText.lookup("No_Devices_Found_In_System"));
        else
            discoveryStatus.setMainMessage("");

        if (!connection.isValid())
            discoveryStatus.setCommunicationStatus("71", staticText.lookup(connection.getStatusKey()));
        else
            discoveryStatus.setCommunicationStatus("", "");

        // Another discovery reported by CVuDiscovery for this browser session takes precedence
        // over the equipment-builder readiness message.
        if(CVuDiscovery.isDiscoveryInProgress(wbs))
            discoveryStatus.setDiscoveryReadyStateMessage("Another discovery action is in progress");
        else
        {
            try
            {
                if (!SetupPageContext.isEquipmentBuilderReady())
                    discoveryStatus.setDiscoveryReadyStateMessage(staticText.lookup("Initializing_System_Components"));
                else
                    discoveryStatus.setDiscoveryReadyStateMessage("");
            }
            catch (CcnDiscoveryException e)
            {
                discoveryStatus.setDiscoveryReadyStateMessage(staticText.lookup("Initializing_System_Components_Failed"));
            }
        }

        if (uiDiscoverWorker.isDiscoveryInProgress())
        {
            wbs.navigated(); // Update the time since last communication, to keep it from timing out the session
        }

        return uiDiscoverWorker.getAutoDiscoveryStatus();
    }

    public List<SimpleXmlDocumentPayload> sort(QueryParameters sortParams)
    {
        return uiDiscoverWorker.sort(sortParams);
    }

    public List<SimpleXmlStringPayload> getLog()
    {
        return uiDiscoverWorker.getLog();
    }

    /**
     * Starts from an empty list, so callers get that list on any caught failure and initialized is
     * left unchanged. Runtime errors are also shown to the user as error 3000, unless their class
     * is exactly CJSequenceException; subclasses of it are still shown, because the classes are
     * compared for equality.
     */
    public List<SimpleXmlStringPayload> findAssigned(QueryParameters sortParams)
    {
        List<SimpleXmlStringPayload> assignedDeviceList = Collections.emptyList();
        try
        {
            assignedDeviceList = uiDiscoverWorker.findAssinged(sortParams);
            initialized = true;
        }
        catch (CJException e)
        {
            if (trace.on)
                trace.error("A problem occurred finding existing discovered devices.", e);
        }
        catch (RuntimeException e)
        {
            if (!e.getClass().equals(CJSequenceException.class))
                wbs.notifyUserOfError(3000, e);

            if (trace.on)
                trace.error("Problem finding existing discovered devices.", e);
        }
        return assignedDeviceList;
    }

    public void initiateDownload(List<AddressRange> simpleRanges, Long geoDbid)
    {
        uiDiscoverWorker.initiateDownload(simpleRanges, geoDbid);
    }

    public void initiateDownloadMarked()
    {
        uiDiscoverWorker.initiateDownloadMarked();
    }

    /**
     * Reporting uses the worker's own consumer, so the consumer passed here is dropped.
     */
    @Override
    public void setDiscoveryConsumer(DiscoveryConsumer consumer)
    {
        // Ignored
    }

    /**
     * Runs on the thread made by start. If the connection is not a CcnIPConnection, the cast
     * throws a ClassCastException, which the general handler catches and reports through failure.
     */
    @Override
    public void run()
    {
        try
        {
            CcnIPConnection conn = (CcnIPConnection) connection.getCcnIpConnection();
            uiDiscoverWorker.setIpConnection(conn);
            SetupPageContext.getInstance().ensureCcnGateway(conn);
            uiDiscoverWorker.setDiscoverTables(discoverTables);
            uiDiscoverWorker.discoverDevices(scanRangeList, geoDbid);
        }
        catch (DeviceTypeMismatchException e)
        {
            if (trace.on)
                trace.error(e.getMessage(), e);
            // A device type mismatch is reported through the localized path with the address and
            // error number, instead of the raw message.
            uiDiscoverWorker.getConsumer().i18nFailure(e.getAddress(), e.getErrorNumber());
        }
        catch (Exception e)
        {
            if (trace.on)
                trace.error(e.getMessage(), e);
            uiDiscoverWorker.getConsumer().failure(e.getMessage());
        }
        finally
        {
            // The flag is cleared in finally, under the same lock start uses, so a later start can
            // launch again even after a failure.
            synchronized (this)
            {
                discoveryInProgress = false;
            }
        }
    }

    @Override
    public void shutdown()
    {
        // Ignored
    }

    /**
     * The check and the set happen under one lock, so concurrent calls launch at most one thread;
     * a call made during a run only logs.
     */
    @Override
    public void start()
    {
        synchronized (this)
        {
            if (!discoveryInProgress)
            {
                // Assigns geoDbid to itself, which leaves its value unchanged.
                setGeoDbid(geoDbid);
                discoveryInProgress = true;
                // The worker's status is reset before the new thread starts.
                uiDiscoverWorker.initializeStatus();

                Thread discoveryWorkerThread = new Thread(this);
                discoveryWorkerThread.start();
            }
            else
            {
                if (trace.general)
                    trace.info("A discovery action was initiated when another one was already in progress.");
            }
        }
    }

    public void setScanRangeList(List<AddressRange> scanRangeList)
    {
        this.scanRangeList = scanRangeList;
    }

    public void setGeoDbid(Long geoDbid)
    {
        this.geoDbid = geoDbid;
    }

    public void setDiscoverTables(boolean discoverTables)
    {
        this.discoverTables = discoverTables;
    }

    /**
     * Counts buses times elements for each range and sums the results, so buses 0–1 with elements
     * 1–10 give 2 × 10 = 20, and an empty list gives 0. It also resets the discovered count to "0"
     * and returns the status container as an XML string.
     */
    public SimpleXmlStringPayload getScanRangeDeviceCount(List<AddressRange> scanRangeList)
    {
        int devicesToDiscoverCount = 0;
        for (final AddressRange range : scanRangeList)
        {
            devicesToDiscoverCount += (range.getEndBus() - range.getStartBus() + 1) *
                    (range.getEndElement() - range.getStartElement() + 1);
        }

        discoveryStatus.setDevicesToDiscover("" + devicesToDiscoverCount);
        discoveryStatus.setDevicesDiscovered("0");

        return new SimpleXmlStringPayload(discoveryStatus.toString());
    }

    public void close()
    {
        // Clean up the discovery worker
        getUiDiscoverWorker().close();

        // Only after the worker is closed, and only for products that do automatic FD
        // registration, is FD setup configured automatically.
        if (CJProduct.doesAutoFDRegistration())
            FDSetup.autoConfigFdForPlus();
    }

}
