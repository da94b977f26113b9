package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.commonheader.CommonHeaderManager;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * A press of a button of the common header: the request's "button" is the button's key (as the
 * header's items name it); the script of what follows (a popup of details) is the answer.
 */
public class ProcessCommonHeaderButton
    extends AbstractCommand
{
    public void execute()
    {
        CommonHeaderManager headerMgr = (CommonHeaderManager) webBrowserSession.get("COMMON_HEADER_MANAGER");
        try
        {
            if (headerMgr == null)
                throw new CJException("The page has no common header");
            String script = headerMgr.processButtonAction(request.getParameter("button"));
            if (script != null)
                jScriptMessageList.addItem(new JscriptSimple(script));
        }
        catch (CJException e)
        {
            jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(e.getMessage()) + "\")"));
        }
    }
}
