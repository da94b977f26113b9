package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.ccn.SetupTreeHelper;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.services.TimeSyncService;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Web menu command for executing a time sync request for the current location device
 */
public class TimeSync extends AbstractCommand {
    @Override
    public void execute()
    {
        //  Text resources for messages from this command.
        PropertyResource staticText = new PropertyResource(webBrowserSession.getOperator().getUserLocale(), "StaticText");

        CoreNode location = webBrowserSession.getCurrentLocation();
        String resultMsg = null;
        boolean successful = true;

        // Without initialized field communications no sync is attempted, and only the disabled
        // message is reported.
        if(ConnectionManager.isInitialized())
        {
            try
            {
                //  The current location is not necessarily the device object.  So, find out the device object.
                location = location.findMyDevice();
            }
            catch(CoreNotFoundException findex)
            {
                //  No device found; keep the current location
            }
            // If no device was found, this tests the original current location rather than a
            // device.
            if(!location.isInTree(2))
            {
                //  Locations outside tree 2 get a server based time sync
                TimeSyncService.execTimeSync(webBrowserSession, false);
            }
            else
            {
                //  Otherwise do a device based time sync
                try
                {
                    TimeSyncService.execTimeSync(webBrowserSession, location, false);
                }
                catch(CJException cjex)
                {
                    successful = false;
                    // The CCN failure text below is appended to this one, so both failures can be
                    // reported together.
                    resultMsg = CJIO.js(staticText.lookup("Time_Sync_Failed_At_XX"));
                }
            }

            //  When CCN is in use, also send a CCN time sync broadcast
            if(CoreProduct.doesCcnProtocol()
                    && ServerSettings.isUseCcn(location.getSession()))
            {
                try
                {
                    SetupTreeHelper.sendCCNBroadcastTypeSync(location.getSession());
                }
                catch(CJException cjex)
                {
                    successful = false;
                    // A null String concatenated with += would begin with "null", so the message
                    // is started as empty.
                    if(resultMsg == null)
                    {
                        resultMsg = "";
                    }
                    resultMsg += CJIO.js(staticText.lookup("Time_Sync_Failed_CCN"));
                }
            }
        }
        else
        {
            successful = false;
            resultMsg = CJIO.js(staticText.lookup("Field_Communications_Disabled"));
        }

        // On success any earlier text is replaced. On failure resultMsg holds one or more failure
        // texts, each already passed through CJIO.js before being placed inside the double quotes.
        if(successful)
        {
            resultMsg = CJIO.js(staticText.lookup("Time_Sync_Executed"));
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "timeSyncDone(\"" + resultMsg + "\", true)"));
        }
        else
        {
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "timeSyncDone(\"" + resultMsg + "\", false)"));
        }
    }
}
