package com.callazo.green.web.wizards;

import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A wizard a browser session runs through step by step (one at a time per session): it is kept
 * for the session from when it is made until the session removes it (at the latest when the
 * session closes).
 */
public abstract class WebWizard {

    private static final Map<WebBrowserSession, WebWizard> instances = new WeakHashMap<WebBrowserSession, WebWizard>();

    private final WebBrowserSession wbs;
    private final StepManager stepManager = new StepManager();

    protected WebWizard(WebBrowserSession wbs) {
        this.wbs = wbs;
        synchronized (instances) {
            instances.put(wbs, this);
        }
    }

    /**
     * @return the session's wizard, or null if it runs none
     */
    public static WebWizard getInstance(WebBrowserSession wbs) {
        synchronized (instances) {
            return instances.get(wbs);
        }
    }

    public static void removeInstance(WebBrowserSession wbs) {
        synchronized (instances) {
            instances.remove(wbs);
        }
    }

    public WebBrowserSession getWbs() {
        return wbs;
    }

    /**
     * @return the wizard's steps, in order, and which of them is shown
     */
    public StepManager getStepManager() {
        return stepManager;
    }

    public WebWizardStep getCurrentStep() {
        return stepManager.getCurrentStep();
    }

    /**
     * @return the step after the one given, or null if it is the last
     */
    public WebWizardStep getNextStep(WebWizardStep step) {
        return stepManager.getNextStep(step);
    }

    /**
     * Makes the step the one shown.
     */
    public void changeStep(WebWizardStep step) {
        stepManager.changeStep(step);
    }

    /**
     * Carries out the step the request asks for.
     */
    public abstract void doAction(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;
}
