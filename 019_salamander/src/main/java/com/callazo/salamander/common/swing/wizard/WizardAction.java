/*
 * Controls a Wizard offers to its order and panels: moving between steps, closing, help, and the
 * state of the buttons and content area.
 */
package com.callazo.salamander.common.swing.wizard;

import javax.swing.JPanel;

public interface WizardAction {

	public abstract void doPrevious();

	public abstract void doNext();

	public abstract void doClose();

	public abstract void doHelp();

	public abstract void enableHelpButton(boolean enable);
	public abstract void showHelpButton(boolean show);
	public abstract void enableNextButton(boolean enable);
	public abstract void enablePreviousButton(boolean enable);
	public abstract void showPreviousButton(boolean show);
	public abstract void updateButtons();
	public JPanel getContentPanel();
}
