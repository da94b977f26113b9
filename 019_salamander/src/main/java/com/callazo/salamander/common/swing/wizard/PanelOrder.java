/*
 * Callback contract a Wizard uses to decide which panel comes next or before, and when the wizard
 * may finish or close.
 */
package com.callazo.salamander.common.swing.wizard;

public interface PanelOrder{
	void initialize(WizardAction wizardAction);
	boolean canDoNext(WizardPanel wizardPanel);
	WizardPanel getNextPanel(WizardPanel currentPanel);
	boolean canDoPrevious(WizardPanel wizardPanel);
	WizardPanel getPreviousPanel(WizardPanel panel);
	boolean canFinish(WizardPanel wizardPanel);
	boolean isFinishStep(WizardPanel wizardPanel);
	boolean finish();
	boolean close();
}
