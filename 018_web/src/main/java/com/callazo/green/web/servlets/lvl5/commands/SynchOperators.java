package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Brings the operator list of the node tree in line with the operators the server knows: every
 * operator gets its node (see Operator.getNode). The page is shown again.
 */
public class SynchOperators extends AbstractCommand
{
    public void execute()
    {
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            for (Operator operator : Operator.getAllOperators(session))
                operator.getNode(session);
            session.commit();
            jScriptMessageList.addItem(new JscriptSimple(prefix_main + "reloadActionPage();"));
        }
        catch (CJException e)
        {
            jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js("Cannot synchronize operators: " + e.getMessage()) + "\")"));
        }
    }
}
