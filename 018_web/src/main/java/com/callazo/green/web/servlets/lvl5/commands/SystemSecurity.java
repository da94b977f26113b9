package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Turns the system's security domains on or off (the request's "enable" true or false; see
 * Operator.securityDomainsEnabled), for an administrator only; they are turned on only where the
 * licence grants them (CoreProduct.doesSecurityDomains). The page is shown again.
 */
public class SystemSecurity extends AbstractCommand
{
    static final String SECURITY_DOMAINS_NODE = "/trees/config/system/uisettings/enablesecuritydomains";

    public void execute()
    {
        boolean enable = Boolean.parseBoolean(request.getParameter("enable"));
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            if (!webBrowserSession.getOperator().isAdministrator())
                throw new CJException("Only an administrator may change the system's security");
            if (enable && !CoreProduct.doesSecurityDomains())
                throw new CJException("Security domains are not licensed");
            CoreDatabaseServer.putNode(SECURITY_DOMAINS_NODE, String.valueOf(enable));
            session.commit();
            AuditLog.logComment(webBrowserSession.getOperator(), null, "Security domains " + (enable ? "enabled" : "disabled"), "");
            jScriptMessageList.addItem(new JscriptSimple(prefix_main + "reloadActionPage();"));
        }
        catch (CJException e)
        {
            webBrowserSession.notifyUserOfError(2000, "Exception:" + e);
        }
    }
}
