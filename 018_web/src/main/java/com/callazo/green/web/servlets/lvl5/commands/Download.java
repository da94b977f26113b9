package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.StringWriter;

/**
 * Downloads the node of the request's "id" (else the session's location: a device or its
 * equipment) as the shell's "download" does there, what the request's "what" names (a set of m,
 * p and s as the shell takes it; none: memory and BBMD); what the download printed is shown.
 */
public class Download extends AbstractCommand
{
    public void execute()
    {
        String what = request.getParameter("what");
        String command = "download" + (what == null || what.length() == 0 ? "" : " " + what.trim());
        StringWriter output = new StringWriter();
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            CoreWriter writer = new CoreWriter(output, "download", CoreWriter.Type.TEXT);
            CoreProcess child = CoreProcess.init.exec("gsh",
                    new String[]{"gsh", "-n", getNodeOrLocation(session).getFullPath(), "-c", command}, null, 1);
            child.stderr = writer;
            child.stdout = writer;
            child.setUser(webBrowserSession);
            child.start();
            child.waitFor();
            writer.flush();
        }
        catch (Exception e)
        {
            output.write("Cannot download: " + e);
        }
        jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(output.toString()) + "\")"));
    }
}
