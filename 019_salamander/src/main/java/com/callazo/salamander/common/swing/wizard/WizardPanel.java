/*
 * A single wizard step. It is notified when shown, when left for the next step and when returned
 * to, and it supplies a name and help ID.
 */
package com.callazo.salamander.common.swing.wizard;

import com.callazo.salamander.common.swing.SwingOutputInterface;

public interface WizardPanel extends SwingOutputInterface {
	void setWizardAction(WizardAction wizard);
	void movingToNextStep();
	void returnFromLaterStep(WizardPanel others);
	boolean displayed();
	boolean finish();
	String getHelpID();
	String getPanelName();
}
