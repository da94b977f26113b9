package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * The devices at or below the node (the request's "id", else the session's location) that a
 * running network task (a download, upload, ...) blocks: their paths go to the page's
 * blockedDeviceList([...]).
 */
public class BuildBlockedDeviceList extends AbstractCommand
{
    public void execute()
    {
        StringBuilder list = new StringBuilder();
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            CoreNode node = getNodeOrLocation(session);
            NetworkStatus status = new NetworkStatus();
            for (CoreNode device : CoreHWDevice.getAllDevices(session))
            {
                if ((device.equals(node) || node.isAncestorOf(device)) && status.isDeviceBusy((CoreHWDevice) device))
                    list.append(list.length() == 0 ? "" : ",").append("\"").append(CJIO.js(device.getPath())).append("\"");
            }
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "blockedDeviceList([" + list + "]);"));
        }
        catch (CJException e)
        {
            webBrowserSession.notifyUserOfError(2000, "Exception:" + e);
        }
    }
}
