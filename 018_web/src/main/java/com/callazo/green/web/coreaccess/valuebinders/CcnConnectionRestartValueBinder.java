/*
 * The value is stored by PrimitiveValueBinder first, then ServerSettings restarts the CCN
 * connection. A restart failure is not thrown: the user is notified and the stack trace printed.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

/**
 * Restarts the CCN connection whenever the value is set.
 */

public class CcnConnectionRestartValueBinder extends PrimitiveValueBinder
{
    private CoreDataSession cds;
    private WebBrowserSession loc;
    public CcnConnectionRestartValueBinder(CoreDataSession cds)
    {
        this.cds = cds;
        // The browser session is cached at construction and used only for the restart-failure
        // notice.
        this.loc = (WebBrowserSession)cds.getUserSession();
    }

    @Override
    public void setValue(Association assoc, String value){
        super.setValue(assoc, value);
        try
        {
            ServerSettings.restartCCNConnection();
        }
        catch(CJException cje)
        {
            loc.notifyUserOfError(4024, "Unable to restart the connection");
            cje.printStackTrace();
        }
    }
}
