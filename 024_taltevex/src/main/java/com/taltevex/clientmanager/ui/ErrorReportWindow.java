/*
 * A Swing form that collects a bug report from the user and submits it as the save action of its
 * CMWindow contracts. The constructor builds every widget first, then keeps the ErrorReport it is
 * given. reloadData() pre-fills the name and e-mail fields from the application preferences.
 * save() copies all six fields into that report and calls submit(). A failed submit shows an error
 * dialog and then throws SaveFailedException. A successful submit shows a thank-you dialog. The
 * layout is a two-column GridBagLayout built once in _initGUI, with labels in column 0, short
 * fields in column 1, and full-width rows for the long answers.
 */
package com.taltevex.clientmanager.ui;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.ErrorReport;
import com.taltevex.clientmanager.SaveFailedException;
import com.taltevex.clientmanager.model.Preferences;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The overridden methods below fill the CMWindow.Savable and CMWindow.DefaultButtons contracts:
 * the widget, starting size, title, dirty flag and save action.
 */
public class ErrorReportWindow extends JPanel
		implements CMWindow.Savable, CMWindow.DefaultButtons
{
	/**
	 * Each of the six input widgets is created in _initGUI, and save() reads its text into the
	 * matching setter of _report; reloadData() also writes the name and e-mail fields.
	 */
	private JTextArea _wNotes;

	private JTextArea _wExpectedBehavior;

	private JTextArea _wStepsToReproduce;

	private JTextArea _wObservedBehavior;

	private JTextField _wReporterEmail;

	private JTextField _wReporterName;

	/**
	 * The report passed to the constructor, which save() fills in and submits; it must be non-null
	 * by the time save() runs, because the first setter call dereferences it.
	 */
	private ErrorReport _report;
	
	/** Creates new form ErrorReportWindow */
	public ErrorReportWindow(ErrorReport rpt)
	{
		// The GUI is built before anything else, so every widget field exists once construction
		// ends; the report is only stored here, not read.
		_initGUI();
		_report = rpt;
	}

	@Override
	public void reloadData()
	{
		// Only name and e-mail are touched, and any text already typed into them is overwritten
		// with the stored preferences; the four text areas keep their contents.
		Preferences prefs = ClientManager.getPrefs();
		_wReporterName.setText(prefs.getName());
		_wReporterEmail.setText(prefs.getEmailAddr());
	}
	
	@Override
	public JComponent getWidget()
	{
		return this;
	}
	
	@Override
	public Dimension getInitialSize()
	{
		// Fixed starting size in pixels, 575 wide by 600 high; the four weighted text areas absorb
		// any height the user adds by resizing.
		return new Dimension(575, 600);
	}

	@Override
	public String getTitle()
	{
		return "Report Bug";
	}
	
	@Override
	public boolean hasUnsavedData()
	{
		// Always false, whatever has been typed into the form.
		return false;
	}
	
	@Override
	public void save() throws SaveFailedException
	{
		// All six setters run before submit(), so the report carries the current text of every
		// field; empty fields are passed on as empty strings, with no validation.
		_report.setReporterName(_wReporterName.getText());
		_report.setReporterEmail(_wReporterEmail.getText());
		_report.setExpectedBehavior(_wExpectedBehavior.getText());
		_report.setObservedBehavior(_wObservedBehavior.getText());
		_report.setStepsToReproduce(_wStepsToReproduce.getText());
		_report.setNotes(_wNotes.getText());

		try
		{
			_report.submit();
		}
		catch(IOException e)
		{
			// The user sees the error dialog first; the rethrow then tells the caller that the
			// save failed, and the thank-you dialog below is skipped.
			ErrorMessages.showError("Couldn't submit the bug report.  Please try again\n" +
						"later, or contact Fabrikam technical support.", "Couldn't Submit Bug Report",
						e);
			// Wraps the IOException's message and cause, so the original failure stays available
			// to whoever catches SaveFailedException.
			throw new SaveFailedException(e.getMessage(), e);
		}

		// Reached only when submit() returned normally.
		JOptionPane.showMessageDialog(this,
			"Thank you.  Your bug report has been submitted.",
			"Bug Filed Successfully", JOptionPane.INFORMATION_MESSAGE);
	}
	
	private void _initGUI()
	{
		// Rows run from 0 to 11: intro, name, e-mail, e-mail note, then a label row and a
		// text-area row for each of four questions.
		this.setLayout(new GridBagLayout());
		
		JLabel pleaseFillOutLabel = new JLabel();
		pleaseFillOutLabel.setText("<html>Please fill out this form as completely as you can. We will use " +
			"the information you provide to try to narrow down and fix the problem. We will also collect " +
			"additional information from the program about the error that occurred. However, no " +
			"confidential client information will be included in this report.</html>");
		GridBagConstraints introConstraints = new GridBagConstraints();
		introConstraints.fill = GridBagConstraints.HORIZONTAL;
		// Spans both columns, with a 15-pixel bottom inset that separates the intro from the name
		// row.
		introConstraints.gridwidth = 2;
		introConstraints.insets = new Insets(3, 3, 15, 3);
		introConstraints.gridx = 0;
		introConstraints.gridy = 0;
		this.add(pleaseFillOutLabel, introConstraints);

		JLabel yourNameLabel = new JLabel();
		yourNameLabel.setText("Your Name:");
		GridBagConstraints nameLabelConstraints = new GridBagConstraints();
		nameLabelConstraints.anchor = GridBagConstraints.WEST;
		nameLabelConstraints.insets = new Insets(3, 3, 3, 3);
		nameLabelConstraints.gridy = 1;
		nameLabelConstraints.gridx = 0;
		this.add(yourNameLabel, nameLabelConstraints);

		_wReporterName = new JTextField();
		GridBagConstraints nameFieldConstraints = new GridBagConstraints();
		nameFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		// A weightx of 1.0 gives column 1 all the extra width, so labels keep their preferred size
		// while the field stretches; the e-mail field repeats this.
		nameFieldConstraints.weightx = 1.0;
		nameFieldConstraints.insets = new Insets(3, 3, 3, 3);
		nameFieldConstraints.gridy = 1;
		nameFieldConstraints.gridx = 1;
		this.add(_wReporterName, nameFieldConstraints);

		JLabel yourEmailAddressLabel = new JLabel();
		yourEmailAddressLabel.setText("Your E-Mail Address:");
		GridBagConstraints emailLabelConstraints = new GridBagConstraints();
		emailLabelConstraints.anchor = GridBagConstraints.WEST;
		emailLabelConstraints.insets = new Insets(3, 3, 3, 3);
		emailLabelConstraints.gridy = 2;
		emailLabelConstraints.gridx = 0;
		this.add(yourEmailAddressLabel, emailLabelConstraints);

		_wReporterEmail = new JTextField();
		GridBagConstraints emailFieldConstraints = new GridBagConstraints();
		emailFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		emailFieldConstraints.weightx = 1.0;
		emailFieldConstraints.insets = new Insets(3, 3, 3, 3);
		emailFieldConstraints.gridy = 2;
		emailFieldConstraints.gridx = 1;
		this.add(_wReporterEmail, emailFieldConstraints);

		JLabel emailNoteLabel = new JLabel();
		// A 12-point plain font on the note, which sits under the e-mail field in column 1 only
		// (row 3) with a zero top inset so it hugs that field.
		emailNoteLabel.setFont(new Font("Sans", Font.PLAIN, 12));
		GridBagConstraints emailNoteConstraints = new GridBagConstraints();
		emailNoteConstraints.fill = GridBagConstraints.HORIZONTAL;
		emailNoteConstraints.anchor = GridBagConstraints.WEST;
		emailNoteConstraints.insets = new Insets(0, 3, 3, 3);
		emailNoteConstraints.gridy = 3;
		emailNoteConstraints.gridx = 1;
		this.add(emailNoteLabel, emailNoteConstraints);
		emailNoteLabel.setText("<html><small>It is important that you provide an accurate name " +
			"and E-Mail address, so we can contact you if we have questions.  Your E-Mail address will " +
			"be kept confidential, and will <i>only</i> be used to contact you about this bug report." +
			"</small></html>");

		JLabel observedBehaviorLabel = new JLabel();
		observedBehaviorLabel.setText("<html>What did the computer do that differed from your " +
			"expectations?</html>");
		GridBagConstraints observedLabelConstraints = new GridBagConstraints();
		observedLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
		observedLabelConstraints.gridwidth = 2;
		// A 15-pixel top inset sets each question apart from the box above it; the other three
		// question labels repeat this.
		observedLabelConstraints.insets = new Insets(15, 3, 0, 3);
		observedLabelConstraints.gridy = 4;
		observedLabelConstraints.gridx = 0;
		this.add(observedBehaviorLabel, observedLabelConstraints);

		JScrollPane observedBehaviorScroll = new JScrollPane();
		GridBagConstraints observedScrollConstraints = new GridBagConstraints();
		observedScrollConstraints.fill = GridBagConstraints.BOTH;
		// Each of the four scroll panes has weighty 1.0, so extra vertical space is split equally
		// among them, for example 100 spare pixels gives 25 to each.
		observedScrollConstraints.weighty = 1.0;
		observedScrollConstraints.weightx = 1.0;
		observedScrollConstraints.gridwidth = 2;
		observedScrollConstraints.insets = new Insets(3, 3, 3, 3);
		observedScrollConstraints.gridy = 5;
		observedScrollConstraints.gridx = 0;
		this.add(observedBehaviorScroll, observedScrollConstraints);

		_wObservedBehavior = new JTextArea();
		// Wrapping at word boundaries keeps long answers inside the visible width, so only
		// vertical scrolling is needed; the other three areas repeat this.
		_wObservedBehavior.setLineWrap(true);
		_wObservedBehavior.setWrapStyleWord(true);
		// The area becomes the scroll pane's view, so the pane, not the area, is the component
		// placed in the grid.
		observedBehaviorScroll.setViewportView(_wObservedBehavior);

		JLabel stepsLabel = new JLabel();
		stepsLabel.setText("<html>Please list the steps you took that led to the problem. Be as " +
			"specific as possible:</html>");
		GridBagConstraints stepsLabelConstraints = new GridBagConstraints();
		stepsLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
		stepsLabelConstraints.gridwidth = 2;
		stepsLabelConstraints.insets = new Insets(15, 3, 0, 3);
		stepsLabelConstraints.gridy = 6;
		stepsLabelConstraints.gridx = 0;
		this.add(stepsLabel, stepsLabelConstraints);

		JScrollPane stepsScroll = new JScrollPane();
		GridBagConstraints stepsScrollConstraints = new GridBagConstraints();
		stepsScrollConstraints.fill = GridBagConstraints.BOTH;
		stepsScrollConstraints.weighty = 1.0;
		stepsScrollConstraints.weightx = 1.0;
		stepsScrollConstraints.gridwidth = 2;
		stepsScrollConstraints.insets = new Insets(3, 3, 3, 3);
		stepsScrollConstraints.gridy = 7;
		stepsScrollConstraints.gridx = 0;
		this.add(stepsScroll, stepsScrollConstraints);

		_wStepsToReproduce = new JTextArea();
		_wStepsToReproduce.setLineWrap(true);
		_wStepsToReproduce.setWrapStyleWord(true);
		stepsScroll.setViewportView(_wStepsToReproduce);

		JLabel expectedBehaviorLabel = new JLabel();
		expectedBehaviorLabel.setText("<html>What did you expect to happen instead?</html>");
		GridBagConstraints expectedLabelConstraints = new GridBagConstraints();
		expectedLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
		expectedLabelConstraints.gridwidth = 2;
		expectedLabelConstraints.insets = new Insets(15, 3, 0, 3);
		expectedLabelConstraints.gridy = 8;
		expectedLabelConstraints.gridx = 0;
		this.add(expectedBehaviorLabel, expectedLabelConstraints);

		JScrollPane expectedBehaviorScroll = new JScrollPane();
		GridBagConstraints expectedScrollConstraints = new GridBagConstraints();
		expectedScrollConstraints.fill = GridBagConstraints.BOTH;
		expectedScrollConstraints.weighty = 1.0;
		expectedScrollConstraints.weightx = 1.0;
		expectedScrollConstraints.gridwidth = 2;
		expectedScrollConstraints.insets = new Insets(3, 3, 3, 3);
		expectedScrollConstraints.gridy = 9;
		expectedScrollConstraints.gridx = 0;
		this.add(expectedBehaviorScroll, expectedScrollConstraints);

		_wExpectedBehavior = new JTextArea();
		_wExpectedBehavior.setLineWrap(true);
		_wExpectedBehavior.setWrapStyleWord(true);
		expectedBehaviorScroll.setViewportView(_wExpectedBehavior);

		JLabel anyOtherCommentsLabel = new JLabel();
		anyOtherCommentsLabel.setText("<html>Any other comments you'd like to make?</html>");
		GridBagConstraints notesLabelConstraints = new GridBagConstraints();
		notesLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
		notesLabelConstraints.gridwidth = 2;
		notesLabelConstraints.insets = new Insets(15, 3, 0, 3);
		notesLabelConstraints.gridy = 10;
		notesLabelConstraints.gridx = 0;
		this.add(anyOtherCommentsLabel, notesLabelConstraints);

		JScrollPane notesScroll = new JScrollPane();
		GridBagConstraints notesScrollConstraints = new GridBagConstraints();
		notesScrollConstraints.fill = GridBagConstraints.BOTH;
		notesScrollConstraints.weighty = 1.0;
		notesScrollConstraints.weightx = 1.0;
		notesScrollConstraints.gridwidth = 2;
		notesScrollConstraints.insets = new Insets(3, 3, 3, 3);
		notesScrollConstraints.gridy = 11;
		notesScrollConstraints.gridx = 0;
		this.add(notesScroll, notesScrollConstraints);

		_wNotes = new JTextArea();
		_wNotes.setLineWrap(true);
		_wNotes.setWrapStyleWord(true);
		notesScroll.setViewportView(_wNotes);
	}
}
