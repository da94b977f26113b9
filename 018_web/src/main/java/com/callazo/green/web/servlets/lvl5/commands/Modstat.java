/*
 * Fetches module status for the device found from the current location and shows it, or an error
 * text, in a browser popup.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class Modstat
    extends AbstractCommand
{
    public void execute()
    {
        CoreNode node = webBrowserSession.getCurrentLocation();
        String result = "Invalid location, valid only at/below a device.";
        try
        {
            CoreNode device = node.findMyDevice();
            // The connection is made for the current node, while the status is requested for its
            // device.
            Connection connect = ConnectionManager.connectTo(node).getConnection();
            // A no-connect connection gets a fixed message instead of a status request.
            if((Object) connect instanceof NoConnectConnection)
            {
                result = "Modstat is unavailable while using No Connect Connection.";
            }
            else
            {
                result = CommServiceUtility.getModuleStatus(connect,device);
            }

        }
        catch (CJException e)
        {
            // Any CJException, whether from finding the device, connecting or the status call,
            // replaces the text with its message.
            result = "Cannot modstat: "+e.getMessage();
        }

        // CJIO.js escapes the result before it is embedded in the double-quoted popup argument.
        jScriptMessageList.addItem(new JscriptSimple("top.popup(\""+CJIO.js(result)+"\")"));
    }
}
