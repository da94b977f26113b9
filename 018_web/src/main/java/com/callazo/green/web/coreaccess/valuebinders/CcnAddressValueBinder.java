/*
 * Binds a value to the CCN gateway IP address stored in CcnGatewaySettings for this binder's data
 * session, ignoring the association passed in. A read failure is rethrown as a
 * CoreExpressionException carrying the message. A write failure does not throw; the user is
 * notified through the browser session with error 4024.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

public class CcnAddressValueBinder extends PrimitiveValueBinder {
    private static final CJTrace trace = new CJTrace(CcnAddressValueBinder.class);
    private CoreDataSession cds;
    private WebBrowserSession loc;

    public CcnAddressValueBinder(CoreDataSession cds) {
        this.cds = cds;
        // The session's user session must be a WebBrowserSession; otherwise construction fails
        // with ClassCastException.
        this.loc = (WebBrowserSession)cds.getUserSession();
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        try {
            return CcnGatewaySettings.getIPAddress(cds);
        } catch (CJException excp) {
            if (trace.verbose)
                trace.error(excp.getMessage(), excp);
            throw new CoreExpressionException(excp.getMessage());
        }
    }

    @Override
    public void setValue(Association assoc, String val) {
        try {
            // A failed write is reported to the user and printed rather than thrown, so callers
            // cannot detect it.
            CcnGatewaySettings.setIPAddress(val, cds, false);
        } catch (CJException e) {
            if (trace.verbose)
                trace.error(e.getMessage(), e);
            loc.notifyUserOfError(4024, "Unable to set the Ccn Gateway IP address");
            e.printStackTrace();
        }
    }

}
