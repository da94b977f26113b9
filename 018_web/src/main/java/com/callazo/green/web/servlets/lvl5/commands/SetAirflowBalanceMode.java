package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Puts the airflow object (node type 256) of the request's "id" (else the session's location)
 * into or out of its balancing mode: its child "balance_mode" gets the request's "mode" (true or
 * false). The page is shown again.
 */
public class SetAirflowBalanceMode extends AbstractCommand
{
    public void execute()
    {
        boolean mode = Boolean.parseBoolean(request.getParameter("mode"));
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            CoreNode airflow = getNodeOrLocation(session);
            if (airflow.getNodeType() != 256 || !airflow.hasEditPriv())
                throw new CJException(airflow.getDisplayPath() + " is no airflow object the operator may change");
            airflow.createNewChild("balance_mode").setValueString(String.valueOf(mode));
            session.commit();
            AuditLog.logComment(webBrowserSession.getOperator(), airflow, "Airflow balance mode " + (mode ? "on" : "off"), "");
            jScriptMessageList.addItem(new JscriptSimple(prefix_main + "reloadActionPage();"));
        }
        catch (CJException e)
        {
            webBrowserSession.notifyUserOfError(2000, "Exception:" + e);
        }
    }
}
