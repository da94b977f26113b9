package com.callazo.green.web.wizards;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a wizard, in order, and the one shown: a wizard moves on a step at a time (goNext
 * starts the next step) or changes to any of its steps; going back to an earlier step is going
 * backwards.
 */
public class StepManager {

    private final List<WebWizardStep> steps = new ArrayList<WebWizardStep>();
    private int current;
    private boolean goingForward = true;

    public void addStep(WebWizardStep step) {
        steps.add(step);
    }

    /**
     * @return the step shown, or null before a step is added
     */
    public WebWizardStep getCurrentStep() {
        return steps.isEmpty() ? null : steps.get(current);
    }

    /**
     * @return the step after the one given, or null if it is the last (or none of these steps)
     */
    public WebWizardStep getNextStep(WebWizardStep step) {
        int index = steps.indexOf(step);
        return index < 0 || index + 1 >= steps.size() ? null : steps.get(index + 1);
    }

    public boolean isGoingForward() {
        return goingForward;
    }

    /**
     * Moves to the next step and starts it.
     *
     * @return false at the last step (the step shown stays)
     */
    public boolean goNext() {
        if (current + 1 >= steps.size()) {
            return false;
        }
        current++;
        goingForward = true;
        steps.get(current).start();
        return true;
    }

    /**
     * Makes the step the one shown (a step of another wizard is ignored).
     */
    public void changeStep(WebWizardStep step) {
        int index = steps.indexOf(step);
        if (index >= 0) {
            goingForward = index >= current;
            current = index;
        }
    }
}
