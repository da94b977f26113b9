package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Expires the passwords of all operators but the one asking, for an administrator only: each
 * operator's node gets "password_is_temporary" true, so the password must be changed at the next
 * login. How many were expired is shown.
 */
public class ExpirePasswords extends AbstractCommand
{
    public void execute()
    {
        String result;
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            if (!webBrowserSession.getOperator().isAdministrator())
                throw new CJException("Only an administrator may expire the passwords");
            int count = 0;
            for (Operator operator : Operator.getAllOperators(session))
            {
                if (operator.equals(webBrowserSession.getOperator()))
                    continue;
                CoreNode node = operator.getNode(session);
                node.createNewChild("password_is_temporary").setValueString("true");
                count++;
            }
            session.commit();
            AuditLog.logComment(webBrowserSession.getOperator(), null, "Expired the passwords of " + count + " operators", "");
            result = "Expired the passwords of " + count + " operators";
        }
        catch (CJException e)
        {
            result = "Cannot expire passwords: " + e.getMessage();
        }
        jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(result) + "\")"));
    }
}
