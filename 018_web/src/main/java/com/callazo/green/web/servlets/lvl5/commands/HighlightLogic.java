package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Turns the highlighting of the labels of logic on a page on or off for the session (the
 * request's "on" true or false; none toggles it) and shows the page again.
 */
public class HighlightLogic extends AbstractCommand
{
    static final String HIGHLIGHT_LABELS = "HIGHLIGHT_LABELS";

    public void execute()
    {
        String on = request.getParameter("on");
        boolean highlight = on == null ? !Boolean.TRUE.equals(webBrowserSession.get(HIGHLIGHT_LABELS)) : Boolean.parseBoolean(on);
        webBrowserSession.put(HIGHLIGHT_LABELS, Boolean.valueOf(highlight));
        jScriptMessageList.addItem(new JscriptSimple(prefix_main + "reloadActionPage();"));
    }
}
