/*
 * Collects the modem status as text in memory and shows it in a popup.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.main.diagnostics.CommunicationsInformation;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Shows the status of the server's modems in a popup.
 */
public class Modems extends AbstractCommand
{
    public void execute()
    {
        StringWriter status = new StringWriter();
        PrintWriter out = new PrintWriter(status);
        CommunicationsInformation.appendModemStatus(out);
        // Flushed so all text written reaches status before it is read; the string then passes
        // through CJIO.js before going inside the popup's quotes.
        out.flush();
        jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(status.toString()) + "\")"));
    }
}
