/*
 * Reports discovery progress for one DeviceFinder to the browser as a ProgressManager.
 * setDeviceFinder registers this object as the finder's observer and moves it off any earlier
 * finder. A non-normal phase change resets the phase text, the error flag and a one-shot zero
 * percentage, and device changes only raise the error flag. The getters read the finder's live
 * state plus the last process message cached for the finder's network, and close unregisters from
 * the finder.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.bacnet.discovery.DeviceFinder;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.bacnet.discovery.Phase;
import com.callazo.green.core.bacnet.discovery.UIDeviceData;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.ui.Closeable;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.ProgressManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides progress information back to the browser while discovering is taking place
 */
    public class BacnetDiscoveryProgress implements DeviceFinder.Observer, Closeable, ProgressManager {
        private static final CJTrace trace = new CJTrace(BacnetDiscoveryProgress.class);
        PropertyResource staticText;
        PropertyResource networkMessagesText;
        DeviceFinder finder;
        /**
         * Text for the phase last started, set by startProgress.
         */
        String startPhaseText = "";
        /**
         * One-shot flag that getPercentage consumes.
         */
        boolean useStartPercentage = false;
        boolean errorEncountered;
        WebBrowserSession wbs;
        /**
         * When set, isBusy is true only while the finder works on this device.
         */
        Long myDeviceDbid;

        public BacnetDiscoveryProgress(WebBrowserSession wbs){
            staticText = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
            networkMessagesText = new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");
            this.wbs = wbs;
        }
        /**
         * Passing the current finder again does nothing, so the observer is never registered
         * twice.
         */
        public void setDeviceFinder(DeviceFinder deviceFinder){
            if (finder != deviceFinder) {
                if (finder != null)
                    finder.unregisterObserver(this);
                deviceFinder.registerObserver(this);
                finder = deviceFinder;
            }
        }
        public Long getMyDeviceDbid(){
            return this.myDeviceDbid;
        }
        public void setMyDeviceDbid(Long dbid){
            this.myDeviceDbid = dbid;
        }

        // Only records errors; other progress comes from phase changes
        @Override
        public void changed(UIDeviceData uiDeviceData) {
            // A finder net of -1 accepts changes from every network.
            final boolean isMine = (uiDeviceData.getNet() == finder.getNet()) || (finder.getNet() == -1) ;
            // Devices already in the core state EXISTING never set the error flag.
            if(isMine && (uiDeviceData.getCoreState() != UIDeviceData.CoreState.EXISTING)) {
                if (UIState.isError(uiDeviceData))
                    errorEncountered = true;
                if(trace.verbose) trace.info(finder.getNet() + " change to my " + uiDeviceData);
            }
            else if(!isMine && trace.general) {
                trace.error("BacnetDiscoveryProgress - This should not happen " + finder.getNet() + " != " + uiDeviceData.getNet());
            }
        }

        /**
         * A return to NORMAL does not restart progress, so the flags keep their values until the
         * next non-normal phase.
         */
        public void phased(Phase oldPhase, Phase newPhase, DeviceFinder deviceFinder) {
            if (newPhase!= Phase.NORMAL)
                startProgress(newPhase);
            if(trace.detail) trace.info(finder.getNet() + " phase changed from " + oldPhase + " to " + newPhase);
        }

        /**
         * Gives No_Communication without a finder, and the latest cached message only while the
         * finder is busy with steps; otherwise it gives an empty string.
         */
        public String getMsg() {
            String retMsg = "";
            if (finder==null) {
                retMsg = staticText.lookup("No_Communication");
            }
            else if (finder.isBusy() && finder.getTotalSteps() > 0){
                ProcessMessageBean message = getLastMessage();
                if (message != null) {
                    retMsg = message.getMessage();
                    if (retMsg == null)
                        retMsg = "";
                }
            }
            return retMsg;
        }
        
        public float getPercentage() {
            // a started phase forces a 0.0 percentage once
            float retval = 1.0f;
            // Example: right after a phase change the first poll gives 0.0, a later poll while
            // busy gives the fraction such as 0.4, and 1.0 once the finder is idle.
            if (useStartPercentage){
                retval = 0.0f;                                                   // set zero once
                useStartPercentage=false;
            }
            else if (finder != null && finder.isBusy()){
                retval = (float)finder.getFractionCompleted();
            }
            if(trace.detail) trace.info(finder.getNet() + " progress " + retval);
            return retval;
        }

        public String getProgressType() {
            return finder.getCurrentPhase().toString();
        }

        public boolean isErrorExists() {
            // Having no finder at all counts as an error.
            return (finder == null)|| errorEncountered;
        }

        public void setErrorExists(boolean errorExists) {
            errorEncountered = false;
        }

        public boolean isBusy() {
            
            if (finder != null && finder.isBusy())
                if (myDeviceDbid!= null)
                    return myDeviceDbid.equals(finder.getCurrentDeviceDbid());
                else
                   return true;
            return false;
        }

        public void startProgress(Phase curPhase) {
            startPhaseText = getCurrentPhaseText(curPhase);
            useStartPercentage= true;
            errorEncountered = false;
        }

        public Phase getPhase() {
            if (finder != null)
                return finder.getCurrentPhase();
            return Phase.NORMAL;
        }

        public String getPhaseText(){
            String text = "";
            if (finder != null){
                try {
                    // Called only for its ConnectionException: with no connected connection the
                    // error flag is set and No_Communication is shown.
                    DiscoveryUtility.findConnectedConnection();
                    if( (finder.isBusy() && finder.getTotalSteps() > 0) || getPhase()!= Phase.NORMAL )
                        text = getCurrentPhaseText(getPhase());
                }catch(ConnectionException e){
                    errorEncountered = true;
                    text = staticText.lookup("No_Communication");
                }
            }
            return text;
        }

        private ProcessMessageBean getLastMessage(){
           Set<Integer> netNumbers = new HashSet<Integer>();
           netNumbers.add(finder.getNet());
           // Messages are limited to the finder's network and the current location; the last one
           // is taken as the latest.
           List<ProcessMessageBean> holder = wbs.getDiscoveryCacheManager().getProcessMessages(netNumbers, wbs.getCurrentLocation().getDbid());
           if (holder.size() > 0)
               return holder.get(holder.size() - 1);
           return null;
        }

        private String getCurrentPhaseText(Phase curPhase){
            // A phase with no key shows empty text.
            if ( curPhase.getKey() == null ) return "";
            return this.networkMessagesText.lookup(curPhase.getKey());
        }

        public void close() {
            if (this.finder != null)
                this.finder.unregisterObserver(this);
        }
    }
