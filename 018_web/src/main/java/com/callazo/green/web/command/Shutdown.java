/*
 * Handles a shutdown command. It checks that remote shutdown is supported and that the operator
 * holds functional privilege 213, then starts a background thread that calls CoreApp.shutdown
 * after a delay. Every path adds a popup script, built from StaticText messages in the operator's
 * locale, to the context list. The accepted shutdown returns 0, and both refusals return 2.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.Locale;

public class Shutdown extends AbstractCommand {

    /**
     * Runs on its own thread so that execute can return and queue its popup before
     * CoreApp.shutdown is called with the stored exit code.
     */
    public static class ExitRunner implements Runnable {
        private CoreApp.ExitCode exitVal;

        public ExitRunner(CoreApp.ExitCode e) {
            exitVal = e;
        }

        @Override
        public void run() {
            try {
                // The two-second pause gives the reply carrying the popup time to go out. An
                // interruption is swallowed, so the wait ends early and shutdown still runs.
                Thread.sleep(2000);
            } catch (Exception e) {
            }
            CoreApp.shutdown(exitVal);
        }

    }

    static ManualCommandGeneratorImpl cmdGenerator = ManualCommandGeneratorImpl.getInstance();

    @Override
    public int execute() throws Exception {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;
        Locale locale=thisContext.session.getOperator().getUserLocale();
        PropertyResource langResource = new PropertyResource(locale, "StaticText");

        //Generate a thread to shutdown the server, this will allow the UI to be updated!
        if (CJProduct.doesRemoteShutdown()) {
            if (thisContext.session.getOperator().hasFunctionalPrivilege(213)) {
                // The thread starts before the popup is added, so only the sleep keeps the
                // shutdown from overtaking the reply.
                new Thread(new ExitRunner(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW)).start();
                thisContext.list.addItem(new JscriptSimple(
                        "top.popupHTML('" +
                                "<HTML><BODY STYLE=\"background: #000060; color:white; text-align:center; font-size:25px;\"><BR><BR>" +
                                langResource.lookup("shutdown_started") + "</BODY></HTML>" +
                                "')"));

                return 0;
            } else {
                // A supported shutdown without privilege 213 shows the not-authorized text on a
                // dark red background and starts no thread.
                thisContext.list.addItem(new JscriptSimple(
                        "top.popupHTML('" +
                                "<HTML><BODY STYLE=\"background: #800000; color:white; text-align:center; font-size:25px;\"><BR><BR>" +
                                langResource.lookup("not_auth_shutdown") + "</BODY></HTML>" +
                                "')"));

                return 2;
            }
        } else {
            // When remote shutdown is not supported, the privilege is never checked and the
            // operator is pointed to the management tool.
            thisContext.list.addItem(new JscriptSimple(
                    "top.popupHTML('" +
                            "<HTML><BODY STYLE=\"background: #800000; color:white; text-align:center; font-size:25px;\"><BR><BR>" +
                            langResource.lookup("Use_management_tool_shutdown") + ".</BODY></HTML>" +
                            "')"));

            return 2;
        }
    }
}
