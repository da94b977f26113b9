/*
 * Fixed English labels and mnemonics for wizard and dialog buttons.
 */
package com.callazo.salamander.common.swing.wizard;

public class WizardResource {
	/**
	 * Matches the text and mnemonic the Wizard gives its previous button when building it.
	 */
	public final static String IDS_WIZARD_DIALOG_PREVIOUS = "< Previous";
	public final static char IDS_WIZARD_DIALOG_PREVIOUS_MNEMONIC = 'P';
	/**
	 * updateButtons puts this text and mnemonic back on the next button whenever the current step
	 * is not the finish step.
	 */
	public final static String IDS_WIZARD_DIALOG_NEXT = "Next >";
	public final static char IDS_WIZARD_DIALOG_NEXT_MNEMONIC = 'N';
	public final static String IDS_WIZARD_DIALOG_FINISH = "Finish";
	/**
	 * Used as the next button's mnemonic at the finish step, while its text there is set from a
	 * literal.
	 */
	public final static char IDS_WIZARD_DIALOG_FINISH_MNEMONIC = 'F';
	/**
	 * Cancel and close both use C as their mnemonic.
	 */
	public final static char IDS_WIZARD_DIALOG_CANCEL_MNEMONIC = 'C';
	public final static char IDS_WIZARD_DIALOG_CLOSE_MNEMONIC = 'C';
	public final static String IDS_WIZARD_DIALOG_HELP = "Help";
	public final static char IDS_WIZARD_DIALOG_HELP_MNEMONIC = 'H';
	/**
	 * Plain button labels with no mnemonic. The ones ending in an ellipsis are for buttons that
	 * open a further dialog.
	 */
	public final static String IDS_BUTTON_OK = "OK";
	public final static String IDS_BUTTON_CANCEL = "Cancel";
	public final static String IDS_BUTTON_CLOSE = "Close";
	public final static String IDS_BUTTON_YES = "Yes";
	public final static String IDS_BUTTON_NO = "No";
	public final static String IDS_BUTTON_APPLY = "Apply";
	public final static String IDS_BUTTON_SELECT = "Select";
	public final static String IDS_BUTTON_SELECT_WITH_ELLIPSIS = "Select...";
	public final static String IDS_BUTTON_HELP = "Help";
	public final static String IDS_BUTTON_BROWSE = "Browse...";
	public final static String IDS_BUTTON_SAVE = "Save...";
	public final static String IDS_BUTTON_RETRY = "Retry";
	public final static String IDS_BUTTON_ADD = "Add";
	public final static String IDS_BUTTON_DELETE = "Delete";
	public final static String IDS_BUTTON_REMOVE= "Remove";
	public final static String IDS_BUTTON_REAPPLY= "Reapply";
	public final static String IDS_BUTTON_TEST= "Test";
	public final static String IDS_BUTTON_CONFIGURE= "Configure";
	public final static String IDS_BUTTON_CHECKALL = "Check All";
	public final static String IDS_BUTTON_UNCHECKALL = "Uncheck All";
	public final static String IDS_BUTTON_COPY = "Copy";
	public final static String IDS_BUTTON_PROPERTIES = "Properties...";
}
