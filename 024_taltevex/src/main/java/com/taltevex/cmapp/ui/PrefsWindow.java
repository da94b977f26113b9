/*
 * A Swing panel for viewing and editing the shared preferences object, laid out in three tabs:
 * general settings, professional details and buttons for the quick-fill lists. reloadData takes
 * the Preferences object from ClientManager into _p and copies its values into the widgets.
 * hasUnsavedData compares each widget with _p. save copies the widgets back into _p, refreshes the
 * database and then persists _p. reloadData must run before hasUnsavedData or save, because _p
 * stays null until then and both read it straight away.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.SaveFailedException;
import com.taltevex.clientmanager.model.Preferences;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.ErrorMessages;
import com.taltevex.clientmanager.ui.QuickFillEditor;
import com.taltevex.clientmanager.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Serves as the contents of a CMWindow. It supplies its widget, title and starting size, loads and
 * saves its data, and reports pending edits through the members below.
 */
public class PrefsWindow
extends JPanel
implements CMWindow.Contents, CMWindow.Savable, CMWindow.DefaultButtons {

	/**
	 * _initGUI must run first, because it creates address, fDateFormat and fTimeFormat, which the
	 * following lines use.
	 */
	public PrefsWindow() {
		_initGUI();
		UIUtils.rebindTab(address);
		// Each entry is a SimpleDateFormat pattern. With the fixed sample date below, "yyyy-MM-dd"
		// shows 1956-09-01, "d/M/yyyy" shows 1/9/1956, and "MMM d, yyyy" shows a short month name
		// such as Sep 1, 1956 in an English locale. A model built from an array starts with its
		// first entry selected. Swapping in the model does not fire the item listener, so the
		// example labels keep their placeholder text until reloadData updates them.
		fDateFormat.setModel(new DefaultComboBoxModel(new String[]{
			"yyyy-MM-dd",
			"MM/dd/yyyy",
			"MM-dd-yyyy",
			"M/d/yyyy",
			"M-d-yyyy",
			"dd/MM/yyyy",
			"dd-MM-yyyy",
			"d/M/yyyy",
			"d-M-yyyy",
			"MMM d, yyyy",
			"MMMM d, yyyy",
			"d-MMM-yyyy",
		}));
		// "h" and "hh" give a 12-hour clock and need "a" for the AM/PM marker, while "H" and "HH"
		// give a 24-hour clock. For the sample time 13:45:42, "hh:mm:ss a" shows 01:45:42 PM and
		// "H:mm" shows 13:45.
		fTimeFormat.setModel(new DefaultComboBoxModel(new String[]{
			"hh:mm:ss a",
			"h:mm:ss a",
			"HH:mm:ss",
			"H:mm:ss",
			"hh:mm a",
			"h:mm a",
			"HH:mm",
			"H:mm",
		}));
	}

// Contents
	@Override
	public JComponent getWidget() { return this; }
	@Override
	public String getTitle() { return "Preferences"; }
	/**
	 * Starting width and height in pixels.
	 */
	@Override
	public Dimension getInitialSize() { return new Dimension(400,500); }
	
	@Override
	public void reloadData() {
		// Replaces _p each time, so every later comparison and save works on the object
		// ClientManager returns now.
		_p = ClientManager.getPrefs();
		logOutOnLaunch.setSelected(_p.getLogOutOnLaunch());
		// DefaultComboBoxModel accepts any value, so a stored pattern missing from the list is
		// still selected and shown. When the value differs from the current selection, the item
		// listener fires and updates the example label.
		fDateFormat.getModel().setSelectedItem(_p.getDateFormat());
		fTimeFormat.getModel().setSelectedItem(_p.getTimeFormat());
		// The two radio buttons share _clientListBG, so selecting one clears the other and only
		// one call is needed.
		if (_p.getClientListLastFirst()) {
			clientListLastFirst.setSelected(true);
		} else {
			clientListFirstLast.setSelected(true);
		}
		// The field only ever holds a new password to be set. It is emptied here so hasUnsavedData
		// does not report a leftover entry as a change.
		password.setText("");

		providerName.setText(_p.getName());
		title.setText(_p.getTitle());
		address.setText(_p.getAddress());
		phoneNo.setText(_p.getPhoneNum());
		faxNo.setText(_p.getFaxNum());
		emailAddress.setText(_p.getEmailAddr());
		providerNo.setText(_p.getProviderNum());
		taxIDNo.setText(_p.getTaxID());
		stateLicenseNo.setText(_p.getLicenseNum());
		// Boxed as a Double and shown through the field's currency formatter.
		defaultCharge.setValue(new Double(_p.getDefaultCharge()));

		// Called directly because the item listeners fire only when the selection changes. If the
		// stored format equals the current selection, nothing else would replace the label's text.
		_updateDateExample();
		_updateTimeExample();
	}
	@Override
	public void save() throws SaveFailedException {
		// Writes nothing, and leaves _saveFailed as it is, when no widget differs from _p.
		if (hasUnsavedData()) {
			try {

				_p.setName(providerName.getText());
				_p.setTitle(title.getText());
				_p.setAddress(address.getText());
				_p.setPhoneNum(phoneNo.getText());
				_p.setFaxNum(faxNo.getText());
				_p.setEmailAddr(emailAddress.getText());
				_p.setProviderNum(providerNo.getText());
				_p.setTaxID(taxIDNo.getText());
				_p.setLicenseNum(stateLicenseNo.getText());
				// getValue returns the last committed value, not the raw text. The cast is to
				// Number because the currency parser may return a Long rather than a Double.
				_p.setDefaultCharge(((Number)defaultCharge.getValue()).doubleValue());

				_p.setLogOutOnLaunch(logOutOnLaunch.isSelected());
				_p.setClientListLastFirst(clientListLastFirst.isSelected());
				// Stores the pattern text itself, which is what reloadData selects again and what
				// _updateDateExample formats with.
				_p.setDateFormat(fDateFormat.getModel().getSelectedItem().toString());
				_p.setTimeFormat(fTimeFormat.getModel().getSelectedItem().toString());

				// An empty field keeps the current password. After setting it, the field is
				// cleared so the new password is neither set a second time nor counted as an
				// unsaved edit.
				if (password.getText().length() != 0) {
					_p.setPassword(password.getText());
					password.setText("");
				}

				// The database refresh comes before _p.save. An exception from either call, or
				// from any setter above, ends in the catch block.
				ClientManager.getDatabase().refresh();
				_p.save();
				// Cleared only after _p.save returns, so any earlier failure leaves the flag set.
				_saveFailed = false;
			} catch (Exception e) {
				_saveFailed = true;
				ErrorMessages.showCouldntSaveSettings(e);
				throw new SaveFailedException(e);
			}
		}
	}
	@Override
	public boolean hasUnsavedData() {
		// Edits copied into _p by a save that then failed are still unsaved.
		if (_saveFailed) return true;
		// Each check returns at the first difference. The text checks are exact and
		// case-sensitive, so a single added space counts as an edit.
		if (!_p.getName().equals( providerName.getText()))			return true;
		if (!_p.getTitle().equals( title.getText()))				return true;
		if (!_p.getAddress().equals( address.getText()))			return true;
		if (!_p.getPhoneNum().equals( phoneNo.getText()))			return true;
		if (!_p.getFaxNum().equals( faxNo.getText()))				return true;
		if (!_p.getEmailAddr().equals( emailAddress.getText()))		return true;
		if (!_p.getProviderNum().equals( providerNo.getText()))		return true;
		if (!_p.getTaxID().equals( taxIDNo.getText()))				return true;
		if (!_p.getLicenseNum().equals( stateLicenseNo.getText()))	return true;
		// Compares doubles exactly. For example, a stored 50.0 and a field whose committed value
		// is the Long 50, parsed from "$50.00", give 50.0 on both sides and count as unchanged.
		if (_p.getDefaultCharge() != ((Number)defaultCharge.getValue()).doubleValue()) {
																	return true;
		}

		if (_p.getLogOutOnLaunch() != logOutOnLaunch.isSelected()) { return true; }
		if (_p.getClientListLastFirst() != clientListLastFirst.isSelected()) { return true; }
		if (!_p.getDateFormat().equals(fDateFormat.getModel().getSelectedItem().toString())) { return true; }
		if (!_p.getTimeFormat().equals(fTimeFormat.getModel().getSelectedItem().toString())) { return true; }
		// Any typed text counts as unsaved, because the field starts empty after reloadData and
		// after a save.
		if (password.getText().length() != 0) return true;
		return false;
	}
	
// private methods
	private void _editQuickFillICD() {
		// Reads the list from ClientManager.getPrefs() rather than _p, so this works without
		// reloadData. Edits made in the editor are not part of this panel's hasUnsavedData check
		// or its save.
		CMWindow.raiseOrShow(this, new CMWindow(
			new QuickFillEditor(
				"ICD Code List",
				ClientManager.getPrefs().getQuickFillICD(),
				"ICD Code"
			)
		));
	}
	/**
	 * Same pattern as the ICD editor, with the CPT list and its labels.
	 */
	private void _editQuickFillCPT() {
		CMWindow.raiseOrShow(this, new CMWindow(
			new QuickFillEditor(
				"CPT Code List",
				ClientManager.getPrefs().getQuickFillCPT(),
				"CPT Code"
			)
		));
	}
	/**
	 * Same pattern as the ICD editor, with the prognosis list and its labels.
	 */
	private void _editQuickFillPrognosis() {
		CMWindow.raiseOrShow(this, new CMWindow(
			new QuickFillEditor(
				"Prognosis List",
				ClientManager.getPrefs().getQuickFillPrognosis(),
				"Prognosis"
			)
		));
	}
	/**
	 * Builds a new formatter from the current selection on each call. A pattern that
	 * SimpleDateFormat rejects throws IllegalArgumentException here.
	 */
	private void _updateDateExample() {
		Format f = new SimpleDateFormat(fDateFormat.getSelectedItem().toString());
		wDateExample.setText(f.format(_example_date));
	}
	private void _updateTimeExample() {
		// Uses SimpleDateFormat as well, because the time patterns only read the time fields of
		// the same sample date.
		Format f = new SimpleDateFormat(fTimeFormat.getSelectedItem().toString());
		wTimeExample.setText(f.format(_example_date));
	}

// UI initialization
	private void _initGUI() {
		// With BorderLayout, the tabbed pane added below goes to the centre and fills the whole
		// panel.
		this.setLayout(new BorderLayout());
		{
			JTabbedPane tabbedPane = new JTabbedPane();
			this.add(tabbedPane);
			{
				JPanel panel = new JPanel();
				panel.setLayout(new GridBagLayout());
				// Tabs appear in the order they are added: Settings, then Professional
				// Information, then Lists.
				tabbedPane.addTab("Settings", null, panel, null);
				{
					logOutOnLaunch = new JCheckBox();
					logOutOnLaunch.setMnemonic(KeyEvent.VK_O);
					logOutOnLaunch.setText("Log Out on Launch");
					{
						GridBagConstraints logOutConstraints = new GridBagConstraints();
						logOutConstraints.anchor = GridBagConstraints.WEST;
						// Spans both grid columns, so the checkbox is not pushed into the label
						// column's width.
						logOutConstraints.gridwidth = 2;
						// The 18-pixel bottom inset sets the checkbox apart from the rows below.
						// The example labels use the same gap to end each format group.
						logOutConstraints.insets = new Insets(3, 3, 18, 3);
						logOutConstraints.gridy = 0;
						logOutConstraints.gridx = 0;
						panel.add(logOutOnLaunch, logOutConstraints);
					}
					JLabel dateFormatLabel;
					dateFormatLabel = new JLabel();
					dateFormatLabel.setDisplayedMnemonic(KeyEvent.VK_D);
					dateFormatLabel.setText("Date Format:");
					{
						GridBagConstraints dateFormatLabelConstraints = new GridBagConstraints();
						dateFormatLabelConstraints.anchor = GridBagConstraints.WEST;
						dateFormatLabelConstraints.insets = new Insets(3, 3, 3, 3);
						dateFormatLabelConstraints.gridy = 1;
						dateFormatLabelConstraints.gridx = 0;
						panel.add(dateFormatLabel, dateFormatLabelConstraints);
					}
					fDateFormat = new JComboBox();
					// Registered here, before the constructor installs the model, so later
					// selection changes from the user or from reloadData update the example label.
					fDateFormat.addItemListener(new java.awt.event.ItemListener() {
						public void itemStateChanged(java.awt.event.ItemEvent e) {
							_updateDateExample();
						}
					});
					// Links the label to the combo box, so its displayed mnemonic moves focus to
					// the combo box.
					dateFormatLabel.setLabelFor(fDateFormat);
					{
						GridBagConstraints fDateFormatConstraints = new GridBagConstraints();
						fDateFormatConstraints.fill = GridBagConstraints.HORIZONTAL;
						// Only the second column has horizontal weight, so it takes all extra
						// width while the label column stays at its preferred size.
						fDateFormatConstraints.weightx = 1.0;
						fDateFormatConstraints.insets = new Insets(3, 3, 3, 3);
						fDateFormatConstraints.gridy = 1;
						fDateFormatConstraints.gridx = 1;
						panel.add(fDateFormat, fDateFormatConstraints);
					}
					{
						wDateExample = new JLabel();
						// Placeholder text that lasts only until reloadData calls
						// _updateDateExample.
						wDateExample.setText("New JLabel");
						{
							GridBagConstraints wDateExampleConstraints = new GridBagConstraints();
							wDateExampleConstraints.anchor = GridBagConstraints.WEST;
							wDateExampleConstraints.insets = new Insets(3, 3, 18, 3);
							wDateExampleConstraints.gridy = 2;
							wDateExampleConstraints.gridx = 1;
							panel.add(wDateExample, wDateExampleConstraints);
						}
					}
					JLabel timeFormatLabel;
					timeFormatLabel = new JLabel();
					timeFormatLabel.setDisplayedMnemonic(KeyEvent.VK_T);
					timeFormatLabel.setText("Time Format:");
					{
						GridBagConstraints timeFormatLabelConstraints = new GridBagConstraints();
						timeFormatLabelConstraints.anchor = GridBagConstraints.WEST;
						timeFormatLabelConstraints.insets = new Insets(3, 3, 3, 3);
						timeFormatLabelConstraints.gridy = 3;
						timeFormatLabelConstraints.gridx = 0;
						panel.add(timeFormatLabel, timeFormatLabelConstraints);
					}
					fTimeFormat = new JComboBox();
					fTimeFormat.addItemListener(new java.awt.event.ItemListener() {
						public void itemStateChanged(java.awt.event.ItemEvent e) {
							_updateTimeExample();
						}
					});
					timeFormatLabel.setLabelFor(fTimeFormat);
					{
						GridBagConstraints fTimeFormatConstraints = new GridBagConstraints();
						fTimeFormatConstraints.fill = GridBagConstraints.HORIZONTAL;
						fTimeFormatConstraints.weightx = 1.0;
						fTimeFormatConstraints.insets = new Insets(3, 3, 3, 3);
						fTimeFormatConstraints.gridy = 3;
						fTimeFormatConstraints.gridx = 1;
						panel.add(fTimeFormat, fTimeFormatConstraints);
					}
					{
						wTimeExample = new JLabel();
						// Placeholder text that lasts only until reloadData calls
						// _updateTimeExample.
						wTimeExample.setText("New JLabel");
						{
							GridBagConstraints wTimeExampleConstraints = new GridBagConstraints();
							wTimeExampleConstraints.anchor = GridBagConstraints.WEST;
							wTimeExampleConstraints.insets = new Insets(3, 3, 18, 3);
							wTimeExampleConstraints.gridy = 4;
							wTimeExampleConstraints.gridx = 1;
							panel.add(wTimeExample, wTimeExampleConstraints);
						}
					}
					{
						JLabel listClientsAsLabel = new JLabel();
						listClientsAsLabel.setText("List Clients As:");
						{
							GridBagConstraints listClientsAsLabelConstraints = new GridBagConstraints();
							listClientsAsLabelConstraints.anchor = GridBagConstraints.WEST;
							listClientsAsLabelConstraints.insets = new Insets(3, 3, 3, 3);
							listClientsAsLabelConstraints.gridy = 5;
							listClientsAsLabelConstraints.gridx = 0;
							panel.add(listClientsAsLabel, listClientsAsLabelConstraints);
						}
					}
					clientListFirstLast = new JRadioButton();
					// _clientListBG already exists here, because field initializers run before the
					// constructor body calls _initGUI.
					_clientListBG.add(clientListFirstLast);
					// Sets the default choice before any data is loaded. reloadData then selects
					// whichever button matches the stored setting.
					clientListFirstLast.setSelected(true);
					clientListFirstLast.setText("First Last");
					{
						GridBagConstraints clientListFirstLastConstraints = new GridBagConstraints();
						clientListFirstLastConstraints.anchor = GridBagConstraints.WEST;
						clientListFirstLastConstraints.insets = new Insets(3, 3, 3, 3);
						clientListFirstLastConstraints.gridy = 5;
						clientListFirstLastConstraints.gridx = 1;
						panel.add(clientListFirstLast, clientListFirstLastConstraints);
					}
					clientListLastFirst = new JRadioButton();
					_clientListBG.add(clientListLastFirst);
					clientListLastFirst.setText("Last, First");
					{
						GridBagConstraints clientListLastFirstConstraints = new GridBagConstraints();
						clientListLastFirstConstraints.anchor = GridBagConstraints.WEST;
						clientListLastFirstConstraints.insets = new Insets(3, 3, 3, 3);
						clientListLastFirstConstraints.gridy = 6;
						clientListLastFirstConstraints.gridx = 1;
						panel.add(clientListLastFirst, clientListLastFirstConstraints);
					}
					{
						JLabel changePasswordLabel = new JLabel();
						changePasswordLabel.setText("Change Password:");
						{
							GridBagConstraints changePasswordLabelConstraints = new GridBagConstraints();
							// Row 7 takes all spare vertical height, and the SOUTHWEST anchor
							// keeps the label at the bottom of that row. This pushes the label and
							// the password field at row 8 to the bottom of the tab.
							changePasswordLabelConstraints.weighty = 1.0;
							changePasswordLabelConstraints.anchor = GridBagConstraints.SOUTHWEST;
							changePasswordLabelConstraints.insets = new Insets(3, 3, 3, 3);
							changePasswordLabelConstraints.gridy = 7;
							changePasswordLabelConstraints.gridx = 0;
							panel.add(changePasswordLabel, changePasswordLabelConstraints);
						}
						password = new JTextField();
						changePasswordLabel.setLabelFor(password);
						{
							GridBagConstraints passwordConstraints = new GridBagConstraints();
							// Spans both columns, so the field sits on its own row below its
							// label.
							passwordConstraints.gridwidth = 2;
							passwordConstraints.fill = GridBagConstraints.HORIZONTAL;
							passwordConstraints.weightx = 1.0;
							passwordConstraints.insets = new Insets(3, 3, 3, 3);
							passwordConstraints.gridy = 8;
							passwordConstraints.gridx = 0;
							panel.add(password, passwordConstraints);
						}
					}
				}
			}
			{
				JPanel professionalPanel = new JPanel();
				professionalPanel.setLayout(new GridBagLayout());
				tabbedPane.addTab("Professional Information", null, professionalPanel, null);
				{
					JLabel providersNameLabel;
					providersNameLabel = new JLabel();
					providersNameLabel.setDisplayedMnemonic(KeyEvent.VK_V);
					providersNameLabel.setText("Provider's Name:");
					{
						GridBagConstraints providersNameLabelConstraints = new GridBagConstraints();
						providersNameLabelConstraints.anchor = GridBagConstraints.WEST;
						providersNameLabelConstraints.insets = new Insets(3, 3, 3, 3);
						providersNameLabelConstraints.gridy = 0;
						providersNameLabelConstraints.gridx = 0;
						professionalPanel.add(providersNameLabel, providersNameLabelConstraints);
					}
					providerName = new JTextField();
					providersNameLabel.setLabelFor(providerName);
					{
						GridBagConstraints providerNameConstraints = new GridBagConstraints();
						providerNameConstraints.fill = GridBagConstraints.HORIZONTAL;
						providerNameConstraints.weightx = 1.0;
						providerNameConstraints.insets = new Insets(3, 3, 3, 3);
						providerNameConstraints.gridy = 0;
						providerNameConstraints.gridx = 1;
						professionalPanel.add(providerName, providerNameConstraints);
					}
					JLabel titleLabel;
					titleLabel = new JLabel();
					titleLabel.setDisplayedMnemonic(KeyEvent.VK_E);
					titleLabel.setText("Title:");
					{
						GridBagConstraints titleLabelConstraints = new GridBagConstraints();
						titleLabelConstraints.anchor = GridBagConstraints.WEST;
						titleLabelConstraints.insets = new Insets(3, 3, 3, 3);
						titleLabelConstraints.gridy = 1;
						titleLabelConstraints.gridx = 0;
						professionalPanel.add(titleLabel, titleLabelConstraints);
					}
					title = new JTextField();
					titleLabel.setLabelFor(title);
					{
						GridBagConstraints titleConstraints = new GridBagConstraints();
						titleConstraints.fill = GridBagConstraints.HORIZONTAL;
						titleConstraints.weightx = 1.0;
						titleConstraints.insets = new Insets(3, 3, 3, 3);
						titleConstraints.gridy = 1;
						titleConstraints.gridx = 1;
						professionalPanel.add(title, titleConstraints);
					}
					JLabel addressLabel;
					addressLabel = new JLabel();
					addressLabel.setDisplayedMnemonic(KeyEvent.VK_A);
					addressLabel.setText("Address:");
					{
						GridBagConstraints addressLabelConstraints = new GridBagConstraints();
						addressLabelConstraints.anchor = GridBagConstraints.WEST;
						addressLabelConstraints.insets = new Insets(3, 3, 3, 3);
						addressLabelConstraints.gridy = 2;
						addressLabelConstraints.gridx = 0;
						professionalPanel.add(addressLabel, addressLabelConstraints);
					}
					JScrollPane scrollPane;
					scrollPane = new JScrollPane();
					{
						GridBagConstraints scrollPaneConstraints = new GridBagConstraints();
						scrollPaneConstraints.fill = GridBagConstraints.BOTH;
						// The address area is the only row with vertical weight on this tab, so it
						// grows with the window while the single-line fields keep their height.
						scrollPaneConstraints.weighty = 1.0;
						scrollPaneConstraints.weightx = 1.0;
						// Spans both columns at row 3, placing the address box under its label
						// rather than beside it.
						scrollPaneConstraints.gridwidth = 2;
						scrollPaneConstraints.insets = new Insets(3, 3, 3, 3);
						scrollPaneConstraints.gridy = 3;
						scrollPaneConstraints.gridx = 0;
						professionalPanel.add(scrollPane, scrollPaneConstraints);
					}
					address = new JTextArea();
					// Wraps long lines at word boundaries, so the scroll pane only ever scrolls
					// vertically.
					address.setWrapStyleWord(true);
					address.setLineWrap(true);
					scrollPane.setViewportView(address);
					addressLabel.setLabelFor(address);
					JLabel phoneNoLabel;
					phoneNoLabel = new JLabel();
					phoneNoLabel.setDisplayedMnemonic(KeyEvent.VK_H);
					phoneNoLabel.setText("Phone No.:");
					{
						GridBagConstraints phoneNoLabelConstraints = new GridBagConstraints();
						phoneNoLabelConstraints.anchor = GridBagConstraints.WEST;
						phoneNoLabelConstraints.insets = new Insets(3, 3, 3, 3);
						phoneNoLabelConstraints.gridy = 4;
						phoneNoLabelConstraints.gridx = 0;
						professionalPanel.add(phoneNoLabel, phoneNoLabelConstraints);
					}
					phoneNo = new JTextField();
					phoneNoLabel.setLabelFor(phoneNo);
					{
						GridBagConstraints phoneNoConstraints = new GridBagConstraints();
						phoneNoConstraints.weightx = 1.0;
						phoneNoConstraints.fill = GridBagConstraints.HORIZONTAL;
						phoneNoConstraints.insets = new Insets(3, 3, 3, 3);
						phoneNoConstraints.gridy = 4;
						phoneNoConstraints.gridx = 1;
						professionalPanel.add(phoneNo, phoneNoConstraints);
					}
					JLabel faxNoLabel;
					faxNoLabel = new JLabel();
					faxNoLabel.setDisplayedMnemonic(KeyEvent.VK_F);
					faxNoLabel.setText("Fax No.:");
					{
						GridBagConstraints faxNoLabelConstraints = new GridBagConstraints();
						faxNoLabelConstraints.anchor = GridBagConstraints.WEST;
						faxNoLabelConstraints.insets = new Insets(3, 3, 3, 3);
						faxNoLabelConstraints.gridy = 5;
						faxNoLabelConstraints.gridx = 0;
						professionalPanel.add(faxNoLabel, faxNoLabelConstraints);
					}
					faxNo = new JTextField();
					faxNoLabel.setLabelFor(faxNo);
					{
						GridBagConstraints faxNoConstraints = new GridBagConstraints();
						faxNoConstraints.fill = GridBagConstraints.HORIZONTAL;
						faxNoConstraints.weightx = 1.0;
						faxNoConstraints.insets = new Insets(3, 3, 3, 3);
						faxNoConstraints.gridy = 5;
						faxNoConstraints.gridx = 1;
						professionalPanel.add(faxNo, faxNoConstraints);
					}
					JLabel emailAddressLabel;
					emailAddressLabel = new JLabel();
					emailAddressLabel.setDisplayedMnemonic(KeyEvent.VK_M);
					emailAddressLabel.setText("E-Mail Address:");
					{
						GridBagConstraints emailAddressLabelConstraints = new GridBagConstraints();
						emailAddressLabelConstraints.anchor = GridBagConstraints.WEST;
						emailAddressLabelConstraints.insets = new Insets(3, 3, 3, 3);
						emailAddressLabelConstraints.gridy = 6;
						emailAddressLabelConstraints.gridx = 0;
						professionalPanel.add(emailAddressLabel, emailAddressLabelConstraints);
					}
					emailAddress = new JTextField();
					emailAddressLabel.setLabelFor(emailAddress);
					{
						GridBagConstraints emailAddressConstraints = new GridBagConstraints();
						emailAddressConstraints.fill = GridBagConstraints.HORIZONTAL;
						emailAddressConstraints.weightx = 1.0;
						emailAddressConstraints.insets = new Insets(3, 3, 3, 3);
						emailAddressConstraints.gridy = 6;
						emailAddressConstraints.gridx = 1;
						professionalPanel.add(emailAddress, emailAddressConstraints);
					}
					JLabel providerNonpiLabel;
					providerNonpiLabel = new JLabel();
					providerNonpiLabel.setDisplayedMnemonic(KeyEvent.VK_R);
					providerNonpiLabel.setText("Provider No. (NPI):");
					{
						GridBagConstraints providerNonpiLabelConstraints = new GridBagConstraints();
						providerNonpiLabelConstraints.anchor = GridBagConstraints.WEST;
						providerNonpiLabelConstraints.insets = new Insets(3, 3, 3, 3);
						providerNonpiLabelConstraints.gridy = 7;
						providerNonpiLabelConstraints.gridx = 0;
						professionalPanel.add(providerNonpiLabel, providerNonpiLabelConstraints);
					}
					providerNo = new JTextField();
					providerNonpiLabel.setLabelFor(providerNo);
					{
						GridBagConstraints providerNoConstraints = new GridBagConstraints();
						providerNoConstraints.fill = GridBagConstraints.HORIZONTAL;
						providerNoConstraints.weightx = 1.0;
						providerNoConstraints.insets = new Insets(3, 3, 3, 3);
						providerNoConstraints.gridy = 7;
						providerNoConstraints.gridx = 1;
						professionalPanel.add(providerNo, providerNoConstraints);
					}
					JLabel taxIdNoLabel;
					taxIdNoLabel = new JLabel();
					taxIdNoLabel.setDisplayedMnemonic(KeyEvent.VK_X);
					taxIdNoLabel.setText("Tax ID No.:");
					{
						GridBagConstraints taxIdNoLabelConstraints = new GridBagConstraints();
						taxIdNoLabelConstraints.anchor = GridBagConstraints.WEST;
						taxIdNoLabelConstraints.insets = new Insets(3, 3, 3, 3);
						taxIdNoLabelConstraints.gridy = 8;
						taxIdNoLabelConstraints.gridx = 0;
						professionalPanel.add(taxIdNoLabel, taxIdNoLabelConstraints);
					}
					taxIDNo = new JTextField();
					taxIdNoLabel.setLabelFor(taxIDNo);
					{
						GridBagConstraints taxIDNoConstraints = new GridBagConstraints();
						taxIDNoConstraints.fill = GridBagConstraints.HORIZONTAL;
						taxIDNoConstraints.weightx = 1.0;
						taxIDNoConstraints.insets = new Insets(3, 3, 3, 3);
						taxIDNoConstraints.gridy = 8;
						taxIDNoConstraints.gridx = 1;
						professionalPanel.add(taxIDNo, taxIDNoConstraints);
					}
					JLabel stateLicenseNoLabel;
					stateLicenseNoLabel = new JLabel();
					stateLicenseNoLabel.setDisplayedMnemonic(KeyEvent.VK_N);
					stateLicenseNoLabel.setText("State License No.:");
					{
						GridBagConstraints stateLicenseNoLabelConstraints = new GridBagConstraints();
						stateLicenseNoLabelConstraints.anchor = GridBagConstraints.WEST;
						stateLicenseNoLabelConstraints.insets = new Insets(3, 3, 3, 3);
						stateLicenseNoLabelConstraints.gridy = 9;
						stateLicenseNoLabelConstraints.gridx = 0;
						professionalPanel.add(stateLicenseNoLabel, stateLicenseNoLabelConstraints);
					}
					stateLicenseNo = new JTextField();
					stateLicenseNoLabel.setLabelFor(stateLicenseNo);
					{
						GridBagConstraints stateLicenseNoConstraints = new GridBagConstraints();
						stateLicenseNoConstraints.fill = GridBagConstraints.HORIZONTAL;
						stateLicenseNoConstraints.weightx = 1.0;
						stateLicenseNoConstraints.insets = new Insets(3, 3, 3, 3);
						stateLicenseNoConstraints.gridy = 9;
						stateLicenseNoConstraints.gridx = 1;
						professionalPanel.add(stateLicenseNo, stateLicenseNoConstraints);
					}
					JLabel defaultSessionChargeLabel;
					defaultSessionChargeLabel = new JLabel();
					defaultSessionChargeLabel.setDisplayedMnemonic(KeyEvent.VK_S);
					defaultSessionChargeLabel.setText("Default Session Charge:");
					{
						GridBagConstraints defaultSessionChargeLabelConstraints = new GridBagConstraints();
						defaultSessionChargeLabelConstraints.anchor = GridBagConstraints.WEST;
						defaultSessionChargeLabelConstraints.insets = new Insets(3, 3, 3, 3);
						defaultSessionChargeLabelConstraints.gridy = 10;
						defaultSessionChargeLabelConstraints.gridx = 0;
						professionalPanel.add(defaultSessionChargeLabel, defaultSessionChargeLabelConstraints);
					}
					// Uses the default locale's currency format, so text must include the currency
					// form, such as $75.00 in a US locale. Plain "75" does not parse, and by
					// default the field reverts to its last valid value when it loses focus.
					defaultCharge = new JFormattedTextField(NumberFormat.getCurrencyInstance());
					defaultSessionChargeLabel.setLabelFor(defaultCharge);
					{
						GridBagConstraints defaultChargeConstraints = new GridBagConstraints();
						defaultChargeConstraints.fill = GridBagConstraints.HORIZONTAL;
						defaultChargeConstraints.weightx = 1.0;
						defaultChargeConstraints.insets = new Insets(3, 3, 3, 3);
						defaultChargeConstraints.gridy = 10;
						defaultChargeConstraints.gridx = 1;
						professionalPanel.add(defaultCharge, defaultChargeConstraints);
					}
				}
			}
			{
				JPanel listsPanel = new JPanel();
				listsPanel.setLayout(new GridBagLayout());
				tabbedPane.addTab("Lists", null, listsPanel, null);
				{
					JButton editIcdCodeButton;
					editIcdCodeButton = new JButton();
					// Calls through PrefsWindow.this, so the editor window opens relative to this
					// panel.
					editIcdCodeButton.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent event) {
							PrefsWindow.this._editQuickFillICD();
						}
					});
					editIcdCodeButton.setText("Edit ICD Code List...");
					editIcdCodeButton.setMnemonic('e');
					{
						GridBagConstraints editIcdCodeButtonConstraints = new GridBagConstraints();
						editIcdCodeButtonConstraints.insets = new Insets(3, 3, 3, 3);
						editIcdCodeButtonConstraints.gridy = 0;
						editIcdCodeButtonConstraints.gridx = 0;
						listsPanel.add(editIcdCodeButton, editIcdCodeButtonConstraints);
					}
					JButton editCptCodeButton;
					editCptCodeButton = new JButton();
					editCptCodeButton.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent event) {
							PrefsWindow.this._editQuickFillCPT();
						}
					});
					editCptCodeButton.setText("Edit CPT Code List...");
					editCptCodeButton.setMnemonic('c');
					{
						GridBagConstraints editCptCodeButtonConstraints = new GridBagConstraints();
						editCptCodeButtonConstraints.insets = new Insets(3, 3, 3, 3);
						editCptCodeButtonConstraints.gridy = 1;
						editCptCodeButtonConstraints.gridx = 0;
						listsPanel.add(editCptCodeButton, editCptCodeButtonConstraints);
					}
					JButton editPrognosisButton;
					editPrognosisButton = new JButton();
					editPrognosisButton.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent event) {
							PrefsWindow.this._editQuickFillPrognosis();
						}
					});
					editPrognosisButton.setText("Edit Prognosis List...");
					editPrognosisButton.setMnemonic('g');
					{
						GridBagConstraints editPrognosisButtonConstraints = new GridBagConstraints();
						editPrognosisButtonConstraints.insets = new Insets(3, 3, 3, 3);
						editPrognosisButtonConstraints.gridy = 2;
						editPrognosisButtonConstraints.gridx = 0;
						listsPanel.add(editPrognosisButton, editPrognosisButtonConstraints);
					}
				}
			}
		}
	}
	/**
	 * Static and fixed, so the examples do not depend on the clock. Hour 13 shows the difference
	 * between 12-hour and 24-hour patterns. Day 1 and month 9 are single digits, so d/dd and M/MM
	 * give different output. Calendar months count from zero, so the SEPTEMBER constant is needed
	 * here rather than 9.
	 */
	private static Date _example_date
		= new GregorianCalendar(1956, Calendar.SEPTEMBER, 1, 13, 45, 42).getTime();

// private variables
	private Preferences _p;
	/**
	 * Set when a save throws and cleared only by a successful one, so a failed save keeps
	 * hasUnsavedData true even though its values already sit in _p.
	 */
	private boolean _saveFailed = false;
	/**
	 * Makes the two client-list radio buttons mutually exclusive.
	 */
	private ButtonGroup _clientListBG = new ButtonGroup();
	private JRadioButton clientListFirstLast;
	private JRadioButton clientListLastFirst;
	private JLabel wTimeExample;
	private JLabel wDateExample;
	private JCheckBox logOutOnLaunch;
	/**
	 * Its value is a Number. save and hasUnsavedData read the value through doubleValue.
	 */
	private JFormattedTextField defaultCharge;
	private JTextField stateLicenseNo;
	private JTextField taxIDNo;
	private JTextField providerNo;
	private JTextField emailAddress;
	private JTextField faxNo;
	private JTextField phoneNo;
	private JTextArea address;
	private JTextField title;
	private JTextField providerName;
	private JTextField password;
	private JComboBox fTimeFormat;
	private JComboBox fDateFormat;
}
