package com.callazo.green.web.wizards;

/**
 * A step of a wizard (see WebWizard and its StepManager): started when the wizard moves to it,
 * told when its page is shown, finished before the wizard moves on, and cancelled or closed with
 * the wizard. Its page is the address getUI gives.
 */
public abstract class WebWizardStep {

    protected WebWizard wizard;
    /** The key of the step's title in the pages' texts. */
    protected String titleKey;

    protected WebWizardStep(WebWizard wiz) {
        wizard = wiz;
    }

    public String getTitleKey() {
        return titleKey;
    }

    /**
     * @return false if the step cannot be started
     */
    public abstract boolean start();

    /**
     * @return false if the wizard must stay at this step
     */
    public abstract boolean finish();

    /**
     * @return whether the step's work was cancelled
     */
    public abstract boolean cancel();

    /**
     * @return whether the wizard may go back from this step
     */
    public abstract boolean previous();

    /**
     * @return the address of the step's page
     */
    public abstract Object getUI();

    public abstract String getHelpID();

    /**
     * Called when the step's page is shown.
     *
     * @return false if it cannot be shown
     */
    public boolean displayed() {
        return true;
    }

    /**
     * Frees what the step holds; the wizard calls it when it closes.
     */
    public void close() {
        closeStep();
    }

    protected void closeStep() {
    }
}
