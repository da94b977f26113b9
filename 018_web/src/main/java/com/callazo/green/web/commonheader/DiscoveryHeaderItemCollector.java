/*
 * Builds the status text and action buttons that a common page header shows for one controller
 * location, based on the discovery state of that location's device entry. The constructor creates
 * a WebBacnetDiscovery fed by an inner listener and registers a time-machine listener, and close()
 * releases both. The polled process() method picks one of four paths: network busy, first pass,
 * discovery busy, or changed state. Each path refills polledInfoItems with a localized message and
 * buttons from getStatusButtons. processButtonAction turns a pressed header button into a
 * discovery operation or into a follow-up details dialog.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.bacnet.discovery.DeviceAddress;
import com.callazo.green.core.bacnet.discovery.Phase;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.OptimizeDownloadSettings;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.discovery.bacnet.DiscoveryDataAttribute;
import com.callazo.green.web.discovery.bacnet.UIState;
import com.callazo.green.web.discovery.bacnet.WebBacnetDiscovery;
import com.callazo.green.web.discovery.bacnet.WebBacnetDiscoveryListener;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.timemachine.Timeline;
import com.callazo.green.web.timemachine.TimelineListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps the last state shown and a redisplay flag, so process() rebuilds the header only when the
 * state changed or a redisplay was forced.
 */
public class DiscoveryHeaderItemCollector extends HeaderItemCollector
{
    private final static CJTrace trace = new CJTrace(DiscoveryHeaderItemCollector.class);
    /**
     * Discovery data entry for the location, found by the location's dbid; its State,
     * StateDetails, IsRouter and DeviceAddress attributes drive every message and action here.
     */
    DataEntry device;
    CoreNode location;
    String locationPath;
    String devicePath;

    /**
     * Sets a sticky flag when an update concerns the watched device or its virtual entry, or when
     * everything is updated. The flag stays set until clear() is called, and it is separate from
     * the collector's field of the same name.
     */
    private static class DiscoveryHeaderListener extends WebBacnetDiscoveryListener
    {
        boolean changedSinceLastCheck;
        Long equipmentDbid;
        Long deviceDbid;

        public void setEquipmentDbid(Long equipmentDbid)
        {
            this.equipmentDbid = equipmentDbid;
        }

        public void setDeviceDbid(Long deviceDbid)
        {
            this.deviceDbid = deviceDbid;
        }

        @Override
        public void update(Long dbid)
        {
            // A null id turns its check off; when both ids match, changed() runs twice, which
            // leaves the same result as once.
            if (deviceDbid != null && dbid.equals(deviceDbid))
                changed();
            if (equipmentDbid != null && dbid.equals(equipmentDbid))
                changed();
        }
        @Override
        public void updateAll()
        {
            changed();
        }

        public boolean isChanged()
        {
            return changedSinceLastCheck;
        }

        public void changed() {
            changedSinceLastCheck = true;
        }
        public void clear()
        {
            changedSinceLastCheck = false;
        }
    }
    /**
     * Starts as UNKNOWN so that the first real state read in process() always differs from it and
     * gets displayed.
     */
    UIState lastState = UIState.UNKNOWN;
    /**
     * Forces the next process() call to rebuild the header even when the state equals lastState.
     */
    boolean changedSinceLastCheck;
    /**
     * Only stops a nested call on the same thread, because the synchronized block in
     * processButtonAction already keeps other threads out.
     */
    boolean processingAction = false;
    WebBacnetDiscovery discovery;
    DiscoveryHeaderListener listener = new DiscoveryHeaderListener();
    com.callazo.green.web.timemachine.Timeline timeline;
    /**
     * Every time-machine event (time, range or active state) marks the discovery listener changed,
     * so one flag records both kinds of change.
     */
    TimelineListener timelineListener = new TimelineListener()
    {
        @Override
        public void timeChanged(Timeline timeline)
        {

            listener.changed();
        }

        @Override
        public void rangeChanged(Timeline timeline)
        {
            listener.changed();
        }

        @Override
        public void activeStateChanged(Timeline timeline)
        {
            listener.changed();
        }
    };
    /**
     * Order matters here: the listener gets its cache before the discovery that receives it is
     * built, and the device ids are set only after the device entry is queried. If a CJException
     * occurs, the collector is marked invalid and closed. Because the timeline is registered last,
     * close() finds it still null after an early failure and skips unregistering.
     */
    DiscoveryHeaderItemCollector(CoreNode location, UserSession us)
    {
        super(us);
        try
        {
            WebBrowserSession wbs = (WebBrowserSession) us;
            this.location = location;
            this.locationPath = location.getPath();
            listener.setCache(wbs.getDiscoveryCacheManager());
            discovery = new WebBacnetDiscovery(wbs, location.findMyDevice(), listener);
            device = discovery.getDataAccess().queryById(location.getDbid());
            listener.setDeviceDbid((Long) device.getId());
            // For a virtual device, updates to its backing virtual entry also count as changes.
            if (device.isVirtual())
                listener.setEquipmentDbid((Long) device.getVirtualEntry().getId());
            devicePath = device.getPath();
            // The collector is valid only as long as the discovery reports itself valid.
            setIsValid(discovery.isValid());
            timeline = wbs.getTimeline();
            timeline.register(timelineListener);
        } catch (CJException ce)
        {
            setIsValid(false);
            close();
        }
    }
    /**
     * Leaves location, discovery, device and timeline unset.
     */
    DiscoveryHeaderItemCollector(UserSession us)
    {
        super(us);
    }
    public WebBacnetDiscoveryListener getListener()
    {
        return listener;
    }
    /**
     * Passes the skipPM option through; when the key is absent, the value passed is null.
     */
    void initializeCollector(Map<String, String> options)
    {
        setSkipParmMismatch(options.get("skipPM"));
    }
    /**
     * Makes the next process() call take the first-pass branch again, which re-runs the quick
     * status check.
     */
    void resetTasks()
    {
        firstTimeThru = true;
    }
    /**
     * Background operations (resolve, export, import, cancel) return null and report their
     * progress through later polls. The details buttons return a follow-up action to show instead.
     * A press that arrives while another is being handled is ignored and returns null.
     */
    public FollowUpAction processButtonAction(CommonHeaderButton.Type button)
    {
        synchronized (this)
        {
            if (trace.verbose)
                trace.info("The user pressed " + button.getKey());
            if (processingAction)
            {
                if (trace.verbose)
                    trace.info("Action not processed, header is already processing an action");
                return null;
            }
            // Only the DETAILS_PARAMETERS case assigns this and breaks out of the switch; every
            // other case returns. So the return after the finally block is reached only for that
            // case, and the finally block clears processingAction on every path.
            ParameterDetails details;
            try
            {
                processingAction = true;
                switch (button)
                {
                    case RESOLVE:
                        discovery.checkDeepStatus(Collections.singletonList(device));

                        return null;
                    case EXPORT:
                        discovery.downloadMemory(Collections.singletonList(device));
                        return null;
                    case EXPORT_PARAMETERS:
                        discovery.downloadParams(Collections.singletonList(device));
                        return null;
                    case EXPORT_SCHED:
                        discovery.downloadScheds(Collections.singletonList(device));
                        return null;
                    case IMPORT:
                        discovery.uploadMemory(Collections.singletonList(device));
                        return null;
                    case IMPORT_PARAMETERS:
                        discovery.uploadParams(Collections.singletonList(device));
                        return null;
                    case DETAILS:
                        try
                        {
                            List<Mismatch> mismatches = discovery.getMismatchDetails(device);
                            // The device address attribute is passed along with the mismatches so
                            // the dialog can identify the controller.
                            return new MismatchDetailsAction(us, location,(DeviceAddress) device.getAttribute(
                                    DiscoveryDataAttribute.DeviceAddress.attr()), mismatches);
                        } catch (CJException ce)
                        {
                            return new ErrorDetails(us, ce.getMessage());
                        }
                    case DETAILS_PARAMETERS:
                        try
                        {
                            List<Mismatch> mismatches = discovery.getMismatchDetails(device);
                            details = new ParameterDetails(us, location, mismatches);
                            break;
                        } catch (CJException ce)
                        {
                            return new ErrorDetails(us, ce.getMessage());
                        }
                    case DETAILS_ERROR:
                        // If the state has stopped being a custom error, the dialog is skipped and
                        // the flag forces the next poll to redraw the header in place of the stale
                        // error.
                        if(!isStillInError())
                        {
                            changedSinceLastCheck = true;
                            return null;
                        }
                        String errorDetails = getErrorDetails("controller_status_detail_error");
                        return new ErrorDetails(us, errorDetails);
                    case CANCEL:
                        discovery.cancelProcess(us);
                        return null;
                    default:
                        trace.error("The user pressed an unknown button");
                        return null;
                }
            } finally
            {
                processingAction = false;
            }
            return details;
        }
    }
    /**
     * Reads the current State attribute and asks it whether it is a custom error state.
     */
    private boolean isStillInError()
    {
        UIState state = (UIState) device.getAttribute(DiscoveryDataAttribute.State.attr());
        return state.isCustomError();
    }
    /**
     * Prefers the device-specific detail text; the localized fallback key is used only when the
     * device entry has none.
     */
    private String getErrorDetails(String fallbackKey)
    {
        String errorDetails = (String) device.getAttribute(DiscoveryDataAttribute.StateDetails.attr());
        if(errorDetails == null)
            errorDetails = networkMessagesText.lookup(fallbackKey);
        return errorDetails;
    }
    /**
     * Returns true when it refreshed the header or the controller is busy, and false when it is
     * excluded, has no state yet, or nothing changed. A busy network takes priority over every
     * other branch, so no status check runs while it is busy.
     */
    boolean process()
    {
        if (exclude) {
            return false;
        }
        if(new NetworkStatus().isRnetBusy())
        {

            // The progress fraction is scaled and truncated; for example, 0.375 becomes 37.5 and
            // then "37", which fills the first slot of the message.
            String percentComplete = String.valueOf((int)(discovery.getProgress().getPercentage()*100));
            polledInfoItems.clearInfo();
            polledInfoItems.addInfo(networkMessagesText.lookup("Rnet_Connection_is_busy_percent",
                    new Object[]{percentComplete, ""}));
            // Ensures the state gets redrawn once the network is no longer busy.
            changedSinceLastCheck = true;
            return true;

        }
        else if(firstTimeThru)
        {
            firstTimeThru = false;
            if (trace.detail)
                trace.info("In detailed process for resolve's first time thru for wbs: " + us.getId());
            // While the time machine is active, no quick status check is started.
            if (!timeline.isActivate())
                discovery.checkQuickStatus(Collections.singletonList(device), true);
            // Forces the state handling below to run on this first pass even if the state matches
            // lastState.
            changedSinceLastCheck = true;
        } else if (discovery.getProgress().isBusy())
        {
            if (trace.detail)
                trace.info("Finder for location " + device.getPath() + " is busy " + discovery.getProgress().getPhaseText());
            handleBusyState();
            // While discovery is busy, the state comparison below is skipped entirely.
            return true;
        }

        UIState state = (UIState) device.getAttribute(DiscoveryDataAttribute.State.attr());
        if (state == null) return false;
        //Do nothing if we have JUST shown this state and it has not changed since we showed it
        if(!changedSinceLastCheck && state.equals(lastState)) return false;

        if (trace.detail) trace.info("Status changed since last check");
        // The flag is cleared before the header is rebuilt, so that handleBusyState can set it
        // again to request one more redraw.
        changedSinceLastCheck = false;
        lastState = state;
        handleStateChange(state);

        return true;
    }
    /**
     * Always clears the old info first and adds the debug-mode notice when it applies. With the
     * time machine active, nothing else is shown. A changing state shows progress, a non-OK state
     * shows its message and buttons, and an OK state shows no message beyond the debug notice.
     */
    private void handleStateChange(UIState state)
    {
        polledInfoItems.clearInfo();
        handleDebugMode();
        if(timeline.isActivate())
        {
            if (trace.verbose)
                trace.info("In the changed method, wbs = " + us.getId() + " time machine is active");
        }
        else
        {
            if (trace.verbose)
                trace.info("In the changed method,wbs = " + us.getId() + " state is: " + state);

            if(state.isChanging())
                handleBusyState();
            else if(!state.isOk())
            {
                // The message key is built from the state's key, for example
                // "controller_status_page_" followed by the key of NEEDS_DOWNLOAD.
                String message = networkMessagesText.lookup("controller_status_page_"+state.getKey());
                // For these three failure states, the device's own detail text replaces the
                // generic message, and the generic message remains the fallback.
                if(state == UIState.ERROR || state == UIState.DOWNLOAD_FAILED || state == UIState.MISSING_FILES)
                    message = getErrorDetails("controller_status_page_" + state.getKey());
                polledInfoItems.addInfo(message, getStatusButtons(state));
            }
        }
    }
    /**
     * The local device here is the location's hardware device, not the field; when it cannot be
     * found, the error is only logged and no notice is added.
     */
    private void handleDebugMode()
    {
        try
        {
            CoreHWDevice device = (CoreHWDevice) location.findMyDevice();
            if(new OptimizeDownloadSettings().isDebugModeSupportedEnabled(device))
                polledInfoItems.addInfo(networkMessagesText.lookup("Debug_Mode_Header_Msg"));
        } catch (CoreNotFoundException ce)
        {
            trace.error("Unable to locate device while checking for Debug Mode", ce);
        }
    }
    /**
     * Does nothing unless the device is busy or clipping, so the header content already shown
     * stays in place otherwise. The UPLOADING and DOWNLOADING states override the phase reported
     * by discovery. PROCESSING and PROCESSING_CLIPPING show fixed messages and return early,
     * without requesting a redraw.
     */
    private void handleBusyState()
    {
        UIState state = (UIState)device.getAttribute(DiscoveryDataAttribute.State.attr());
        if (isDeviceBusy() || state == UIState.PROCESSING_CLIPPING)
        {
            polledInfoItems.clearInfo();
            handleDebugMode();
            Phase phase = discovery.getPhase();
            if(state == UIState.UPLOADING)
                phase = Phase.UPLOAD;
            else if(state == UIState.DOWNLOADING)
                phase = Phase.DOWNLOAD;
            else if(state == UIState.PROCESSING)
            {
                polledInfoItems.addInfo(networkMessagesText.lookup("controller_status_page_" + UIState.PROCESSING.getKey()), 
                        getStatusButtons(UIState.BUSY));
                return;
            }
            else if(state == UIState.PROCESSING_CLIPPING)
            {
                polledInfoItems.addInfo(networkMessagesText.lookup("controller_status_page_" +
                        UIState.PROCESSING_CLIPPING.getKey()), getStatusButtons(UIState.PROCESSING_CLIPPING));
                return;
            }
            // For example, the DOWNLOAD phase with progress 0.5 gives the downloading message with
            // "50" and a Cancel button.
            polledInfoItems.addInfo(getBusyMessage(phase,discovery.getProgress().getPercentage()*100),
                    getStatusButtons(UIState.BUSY));
            changedSinceLastCheck = true; //re display message with percent change at least once then hold off
        }
    }
    /**
     * A device flagged as a router always counts as busy, whatever the discovery reports.
     */
    protected boolean isDeviceBusy()
    {
        return (device.getAttribute(DiscoveryDataAttribute.IsRouter.attr()) == Boolean.TRUE || discovery.isBusy(device));
    }
    /**
     * The percent is truncated to a whole number, and the second message argument is always empty.
     * Phases other than DOWNLOAD, UPLOAD and DEEP_SCAN, such as NORMAL, use the generic busy
     * message.
     */
    private String getBusyMessage(Phase phase, float percent)
    {
        String percentComplete = String.valueOf((int)percent);
        Object details[] = {percentComplete,""};
        if(phase == Phase.DOWNLOAD)
            return networkMessagesText.lookup("controller_status_page_"+UIState.DOWNLOADING.getKey(), details);
        else if(phase == Phase.UPLOAD)
            return networkMessagesText.lookup("controller_status_page_"+UIState.UPLOADING.getKey(), details);
        else if(phase == Phase.DEEP_SCAN)
            return networkMessagesText.lookup("controller_status_page_scanning",details);
        else return networkMessagesText.lookup("controller_status_page_"+UIState.BUSY.getKey(), details);
    }


    /**
     * Memory buttons depend on functional privilege 211, parameter buttons on location privilege
     * 103, and schedule buttons on location privilege 202. A null location skips the location
     * checks, so their buttons are offered. States that are not listed get no buttons.
     */
    public List<CommonHeaderButton> getStatusButtons(UIState state)
    {
        switch(state)
        {
            case NEEDS_RESOLVE_MEMORY:
                if(us.getOperator().hasFunctionalPrivilege(211))
                {
                    // The same list of three button types is passed to both the import and the
                    // export button.
                    List<CommonHeaderButton.Type> mmAllDisabled = Arrays.asList(
                            CommonHeaderButton.Type.IMPORT,
                            CommonHeaderButton.Type.EXPORT,
                            CommonHeaderButton.Type.DETAILS);

                    return Arrays.asList(
                            createButton(CommonHeaderButton.Type.IMPORT, staticText.lookup("upload_memory_from_device_confirmation"),mmAllDisabled),
                            createButton(CommonHeaderButton.Type.EXPORT, staticText.lookup("download_memory_to_device_confirmation"),mmAllDisabled),
                            createButton(CommonHeaderButton.Type.DETAILS, false));
                }
                else
                    return Arrays.asList(createButton(CommonHeaderButton.Type.DETAILS, false));
            case NEEDS_RESOLVE_EQUIP_PARAMS:
            case NEEDS_RESOLVE_DRIVER_PARAMS:
                // An operator without privilege 103 can only view parameter details.
                if((location != null) && !(us.getOperator().hasLocationPriv(location, 103)))
                {
                    //If we don't have write privileges then we can never do anything with parameters
                    return Arrays.asList(createButton(CommonHeaderButton.Type.DETAILS_PARAMETERS, true));
                }
                else
                {
                    List<CommonHeaderButton.Type> mpAllDisabled = Arrays.asList(
                            CommonHeaderButton.Type.IMPORT_PARAMETERS,
                            CommonHeaderButton.Type.EXPORT_PARAMETERS,
                            CommonHeaderButton.Type.DETAILS_PARAMETERS);

                    return Arrays.asList(
                            createButton(CommonHeaderButton.Type.IMPORT_PARAMETERS,mpAllDisabled),
                            createButton(CommonHeaderButton.Type.EXPORT_PARAMETERS,mpAllDisabled),
                            createButton(CommonHeaderButton.Type.DETAILS_PARAMETERS, true));
                }
            case NEEDS_DOWNLOAD:
                if(us.getOperator().hasFunctionalPrivilege(211))
                    return Arrays.asList(createButton(CommonHeaderButton.Type.EXPORT, staticText.lookup("download_memory_to_device_confirmation"), true));
                return Collections.emptyList();
            case NEEDS_DOWNLOAD_PARAMS:
                if((location != null) && !(us.getOperator().hasLocationPriv(location, 103)))
                    return Collections.emptyList();
                return Arrays.asList(createButton(CommonHeaderButton.Type.EXPORT_PARAMETERS,true));
            case NEEDS_DOWNLOAD_SCHEDS:
                if((location != null) && !(us.getOperator().hasLocationPriv(location, 202)))
                    return Collections.emptyList();
                return Arrays.asList(createButton(CommonHeaderButton.Type.EXPORT_SCHED,true));
            case NEEDS_IMPORT:
                if(us.getOperator().hasFunctionalPrivilege(211))
                    return Arrays.asList(createButton(CommonHeaderButton.Type.IMPORT, staticText.lookup("upload_memory_from_device_confirmation"), true));
                return Collections.emptyList();
            case MODULE_REPLACED:
                if(us.getOperator().hasFunctionalPrivilege(211))
                {
                    List<CommonHeaderButton.Type> mrAllDisabled = Arrays.asList(
                            CommonHeaderButton.Type.IMPORT,
                            CommonHeaderButton.Type.EXPORT,
                            CommonHeaderButton.Type.DETAILS);
                    return Arrays.asList(
                            createButton(CommonHeaderButton.Type.IMPORT,staticText.lookup("upload_memory_from_device_confirmation"), mrAllDisabled),
                            createButton(CommonHeaderButton.Type.EXPORT,staticText.lookup("download_memory_to_device_confirmation"), mrAllDisabled),
                            createButton(CommonHeaderButton.Type.DETAILS, false));
                }
                else
                    return Arrays.asList(createButton(CommonHeaderButton.Type.DETAILS, false));
            // While busy, Cancel is the only button offered.
            case BUSY:
                return Arrays.asList(createButton(CommonHeaderButton.Type.CANCEL, false));
            case NO_UPLOAD_PERMISSION:
            case NO_DOWNLOAD_PERMISSION:
                return Arrays.asList(createButton(CommonHeaderButton.Type.DETAILS_ERROR, false));
            default:
                return Collections.emptyList();
        }
    }
    /**
     * The null checks let close() run safely after a constructor that failed partway, or after the
     * session-only constructor.
     */
    void close()
    {
        if(discovery != null)
            discovery.close();
        if(timeline != null)
            timeline.unregister(timelineListener);
        super.close();
    }

    /**
     * Fills the info items with the message and buttons of every non-OK state, plus each busy
     * message at 0 percent, then dumps and clears them. Any throwable is printed and not rethrown.
     */
    public void printMessages()
    {
        try
        {
            for(UIState state : UIState.values())
            {
                if(!state.isOk())
                    polledInfoItems.addInfo(networkMessagesText.lookup("controller_status_page_" + state.getKey()), getStatusButtons(state));
            }
            polledInfoItems.addInfo(getBusyMessage(Phase.NORMAL, 0f), getStatusButtons(UIState.BUSY));
            polledInfoItems.addInfo(getBusyMessage(Phase.UPLOAD, 0f), getStatusButtons(UIState.BUSY));
            polledInfoItems.addInfo(getBusyMessage(Phase.DOWNLOAD, 0f), getStatusButtons(UIState.BUSY));
            polledInfoItems.addInfo(getBusyMessage(Phase.DEEP_SCAN, 0f), getStatusButtons(UIState.BUSY));
            dumpResults(polledInfoItems);
            polledInfoItems.clearInfo();
        } catch(Throwable t)
        {
            t.printStackTrace();
        }

    }

}
