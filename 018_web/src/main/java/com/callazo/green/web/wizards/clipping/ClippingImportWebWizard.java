package com.callazo.green.web.wizards.clipping;

import com.callazo.green.common.CJIO;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.core.comm.connection.ConnectionStarter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.wizards.WebWizard;
import com.callazo.green.web.wizards.WebWizardStep;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * The import clipping wizard of a browser session (ImportClippingServlet carries out its
 * requests): the clipping file is chosen and uploaded, shown, then imported into the system (see
 * ClippingImportStep); the import's conflicts are listed after it. A request with a file upload
 * takes the file; "action=next" moves on a step, "action=cancel" ends the wizard; every request
 * is answered with the page of the step then shown.
 */
public class ClippingImportWebWizard extends WebWizard {

    /** The clipping, what its import found and its error. */
    final LibraryInfo libraryContainer = new LibraryInfo();
    /** The step that took the clipping file. */
    final ClippingUploadStep componentStep;
    private final WebWizardStep fileStep;
    private final ClippingImportStep importStep;
    private CoreDataSession session;
    private boolean allowRetry;
    private boolean previousButtonShown = true;
    private boolean nextButtonShown = true;
    private int postImportFilter = -1;

    /**
     * Starts the wizard for the session (in place of one it ran), at its first step.
     */
    public ClippingImportWebWizard(WebBrowserSession wbs) {
        super(wbs);
        fileStep = new FileStep(this);
        componentStep = new ClippingUploadStep(this);
        importStep = new ClippingImportStep(this);
        getStepManager().addStep(fileStep);
        getStepManager().addStep(componentStep);
        getStepManager().addStep(importStep);
        fileStep.start();
    }

    public LibraryInfo getLibraryContainer() {
        return libraryContainer;
    }

    /**
     * @return the name of the clipping file, or null before one is uploaded
     */
    public String getClippingFileName() {
        return componentStep.getFileName();
    }

    public CoreDataSession getSession() {
        return session;
    }

    public void setSession(CoreDataSession session) {
        this.session = session;
    }

    /**
     * Closes the data session of the import, if open.
     */
    public synchronized void closeSession() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    public boolean isAllowRetry() {
        return allowRetry;
    }

    public void setAllowRetry(boolean allowRetry) {
        this.allowRetry = allowRetry;
    }

    public void showPreviousButton(boolean show) {
        previousButtonShown = show;
    }

    public void showNextButton(boolean show) {
        nextButtonShown = show;
    }

    public boolean isPreviousButtonShown() {
        return previousButtonShown;
    }

    public boolean isNextButtonShown() {
        return nextButtonShown;
    }

    /**
     * @return the severity level the conflict list was last filtered by (negative for all)
     */
    public int getPostImportFilter() {
        return postImportFilter;
    }

    public void setPostImportFilter(int postImportFilter) {
        this.postImportFilter = postImportFilter;
    }

    /**
     * Takes down the field connections, so that no device is talked to while the clipping replaces
     * the system's nodes; they come back at the server's next start.
     */
    public void stopFieldCommunication() {
        ConnectionStarter.stopConnections();
    }

    public void doAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String action = req.getParameter("action");
        if (ServletFileUpload.isMultipartContent(req)) {
            if (getCurrentStep() == fileStep && componentStep.upload(req)) {
                getStepManager().goNext();
            }
        } else if ("next".equals(action)) {
            WebWizardStep step = getCurrentStep();
            if (step.finish() && getStepManager().goNext() && getCurrentStep() == importStep
                    && importStep.displayed() && !libraryContainer.hasErrorOccurred()) {
                importStep.launchImport();
            }
        } else if ("cancel".equals(action)) {
            getCurrentStep().cancel();
            close();
            resp.setContentType("text/html; charset=UTF-8");
            resp.getWriter().write("<!DOCTYPE html><html><body><div id=\"message\">" + CJIO.html("Import_Cancelled") + "</div></body></html>");
            return;
        }
        resp.sendRedirect((String) getCurrentStep().getUI());
    }

    /**
     * Ends the wizard: its steps let go of what they hold and the session runs it no more.
     */
    public void close() {
        componentStep.close();
        importStep.close();
        closeSession();
        WebWizard.removeInstance(getWbs());
    }

    /**
     * The first step: the page to choose the clipping file on (and the error of the last one).
     */
    private static class FileStep extends WebWizardStep {
        FileStep(WebWizard wiz) {
            super(wiz);
            titleKey = "Select_Clipping";
        }

        public boolean start() {
            return true;
        }

        public boolean finish() {
            return false;
        }

        public boolean cancel() {
            return true;
        }

        public boolean previous() {
            return false;
        }

        public Object getUI() {
            return "/_common/lvl5/wizards/importclipping/importclipping_file.jsp?wbs=" + wizard.getWbs().getId()
                    + "&pageCount=" + wizard.getWbs().get("com.callazo.pageCount");
        }

        public String getHelpID() {
            return "import_clipping_file";
        }
    }
}
