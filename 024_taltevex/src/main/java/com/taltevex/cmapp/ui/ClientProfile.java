/*
 * Edits one client's profile in a Swing panel. reloadData copies the client's values into the
 * widgets, hasUnsavedData compares the widgets against the client, and save writes them back
 * before the client persists itself. Besides the built-in Medical Info, Insurance, Schedule and
 * Notes tabs, each game plugin may contribute pages that become extra tabs and are reloaded,
 * checked and saved in step with the built-in fields. The diagnosis and insurance lists are edited
 * in list models that reach the client only on save. The constructor builds the widgets, and
 * reloadData must run before hasUnsavedData or save, because only reloadData creates those two
 * list models.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.SaveFailedException;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.model.InsuranceInfo;
import com.taltevex.clientmanager.model.QuickFillList;
import com.taltevex.clientmanager.model.SessionLoadException;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.CustomProfilePage;
import com.taltevex.clientmanager.ui.ErrorMessages;
import com.taltevex.clientmanager.ui.QuickFillCombo;
import com.taltevex.clientmanager.ui.UIUtils;
import com.taltevex.cmapp.export.ClientProfileExporter;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Serves as both the contents and the savable target of a CMWindow; the OK and Cancel buttons do
 * not save directly but pass this panel with true or false to CMWindow.close.
 */
public
class ClientProfile extends JPanel implements CMWindow.Contents, CMWindow.Savable {
	private JTextArea _wRefPhysicianAddress;
	private JList _wInsuranceList;
	private JTabbedPane tabs;
	/**
	 * When cleared, save stores no evaluation date (null), and hasUnsavedData counts any mismatch
	 * between this box and whether the client has an evaluation date as a change.
	 */
	private JCheckBox _wEvalDateEnabled;
	private JSpinner _wBirthdate;
	private JSpinner _wFirstDay;
	private JRadioButton _wSexMale;
	private JTextField _wFirstName;
	/**
	 * Plays the same role for the first day as the evaluation checkbox does for the evaluation
	 * date.
	 */
	private JCheckBox _wFirstDayEnabled;
	private JRadioButton _wSexFemale;
	private JTextField _wRefPhysicianID;
	private JSpinner _wEvalDate;
	private JTextField _wLastName;
	private JTextField _wReferringPhysician;
	private JTextArea _wNotes;
	private JTextArea _wSchedule;
	private JTextArea _wCurLevelFun;
	private JTextField _wPrognosis;
	private JList _wDiagnosisList;
	private JTextField _wDiagnosis;
	
	/**
	 * The client being edited; set once in the constructor and read by every method, including the
	 * plugin calls that build the custom pages.
	 */
	private Client _client;
	/**
	 * Working copy of the diagnoses as _Diagnosis wrappers; created anew by each reloadData and
	 * copied into the client's diagnosis list only by save.
	 */
	private DefaultListModel _diagnosisModel;
	/**
	 * Working copy of the insurance policies in display order; save writes them back in this
	 * order, so the row that _insuranceUseDefault moves to position 0 is added to the client
	 * first.
	 */
	private DefaultListModel _insuranceModel;
	
	/**
	 * Pages supplied by game plugins; as a HashSet it gives no defined order for reloading,
	 * checking or saving them, independent of their tab order.
	 */
	private Set _customPages;
	
	/**
	 * Builds the widgets, gives the date spinners the preferred date format, then asks every game
	 * plugin for extra profile pages; no field is filled here, that is left to reloadData.
	 */
	public ClientProfile(Client c) {
		String dateFmt = ClientManager.getPrefs().getDateFormat();
		
		// _initGUI must run first because every widget field used below stays null until it
		// creates them.
		_initGUI();
		_wFirstName.requestFocus();
		// Assigned before the plugin loop because getClientProfilePages receives this client.
		_client = c;

		// Replaces the default spinner editors so the dates display in the format chosen in
		// preferences.
		_wBirthdate.setEditor(new JSpinner.DateEditor(_wBirthdate, dateFmt));
		_wEvalDate.setEditor(new JSpinner.DateEditor(_wEvalDate, dateFmt));
		_wFirstDay.setEditor(new JSpinner.DateEditor(_wFirstDay, dateFmt));

		UIUtils.enabledBuddy(_wEvalDateEnabled, _wEvalDate, true);
		UIUtils.enabledBuddy(_wFirstDayEnabled, _wFirstDay, true);
		
		UIUtils.rebindTab(_wRefPhysicianAddress);
		UIUtils.rebindTab(_wCurLevelFun);
		
		_customPages = new HashSet();
		
		Iterator i;
		for (i=ClientManager.getGamePlugins().getAllGames().iterator(); i.hasNext(); ) {
			Game g = (Game) i.next();
			Collection cpl = g.getClientProfilePages(_client);
			// A plugin with no pages for this client returns null and is skipped.
			if(cpl == null) continue;
			
			for (Iterator i2=cpl.iterator(); i2.hasNext();) {
				// Each page is wrapped separately, so one failing page is logged and the remaining
				// pages still load.
				try {
					CustomProfilePage cp = (CustomProfilePage) i2.next();
					// The page joins the set before its tab is built, so a page whose title or
					// widget throws gets no tab yet still takes part in reload, the unsaved check
					// and save.
					_customPages.add(cp);
					tabs.addTab(cp.getTitle(), cp.getWidget());
				} catch(Exception e) {
					CMLogger.logException("Custom page for: " + g.getID(), e);
				}
			}
		}
	}
	
	public Client getClient() { return _client; }
	
	public JComponent getWidget() { return this; }
	public String getTitle() { return "Profile for " + _client.toString(); }
	public Dimension getInitialSize() { return new Dimension(700, 700); }
	
	/**
	 * Copies every client value into the widgets, replaces both list models and lets each plugin
	 * page reload itself; any edits still in the panel are discarded.
	 */
	public void reloadData() {
		_wFirstName.setText(_client.getFirstName());
		_wLastName.setText(_client.getLastName());
		
		// sex: 0 = male, 1 = female
		if(_client.getSex() == Client.MALE)
			_wSexMale.setSelected(true);
		else
			_wSexFemale.setSelected(true);
			
		// Without a birth date the spinner shows Date(0), the epoch; hasUnsavedData skips the
		// birth date comparison when the client has none, so this placeholder is not reported as a
		// change.
		if(_client.getBirthDate() != null)
			_wBirthdate.getModel().setValue(_client.getBirthDate().toDate());
		else
			_wBirthdate.getModel().setValue(new Date(0));
			
		_wReferringPhysician.setText(_client.getReferringPhysician());
		_wRefPhysicianID.setText(_client.getRefPhysicianID());
		_wRefPhysicianAddress.setText(_client.getRefPhysicianAddress());
		
		// When the date is absent only the checkbox is cleared, and the spinner keeps whatever
		// value it held before.
		if(_client.getEvalDay() != null) {
			_wEvalDateEnabled.setSelected(true);
			_wEvalDate.getModel().setValue(_client.getEvalDay().toDate());
		} else
			_wEvalDateEnabled.setSelected(false);
		
		if(_client.getFirstDay() != null) {
			_wFirstDayEnabled.setSelected(true);
			_wFirstDay.getModel().setValue(_client.getFirstDay().toDate());
		} else
			_wFirstDayEnabled.setSelected(false);
			
		UIUtils.selectAllText(_wFirstName);
		UIUtils.selectAllText(_wLastName);
		UIUtils.selectAllText(_wReferringPhysician);
		
		_wPrognosis.setText(_client.getPrognosis());
		_wCurLevelFun.setText(_client.getCurFuncLevel());
		
		UIUtils.selectAllText(_wPrognosis);
		
		// A fresh model each time, so rows added but never saved disappear. Each entry is wrapped
		// in _Diagnosis, which keeps the raw code but displays the quick-fill name when one
		// exists.
		_diagnosisModel = new DefaultListModel();
		
		Iterator i;
		for (i=_client.diagnosisList().iterator(); i.hasNext(); )
			_diagnosisModel.addElement(new _Diagnosis(i.next().toString()));
		_wDiagnosisList.setModel(_diagnosisModel);
		
		_insuranceModel = new DefaultListModel();
		
		// Policies go into the model unwrapped, exactly as the client's list iterator returns
		// them.
		for (i=_client.getInsuranceList().iterator(); i.hasNext(); )
			_insuranceModel.addElement(i.next());
		_wInsuranceList.setModel(_insuranceModel);
		
		
		_wSchedule.setText(_client.getSchedule());
		_wNotes.setText(_client.getNotes());
		
		// Page failures are logged so that one broken page cannot stop the others from reloading.
		for (i=_customPages.iterator(); i.hasNext(); ) {
			CustomProfilePage cp = (CustomProfilePage) i.next();
			try {
				cp.reloadData();
			}
			catch(Exception e) {
				CMLogger.logException("Custom Page '" + cp.getTitle() + "':", e);
			}
		}
	}
	/**
	 * Checks each field in turn and returns true at the first difference. Several checks are
	 * skipped when the client's value is null, so a field that was null in the client counts as
	 * unchanged whatever has been typed into it.
	 */
	public boolean hasUnsavedData() {
		if(!_client.getFirstName().equals(_wFirstName.getText()))
			return true;
		if(_client.getLastName() != null && !_client.getLastName().equals(_wLastName.getText()))
			return true;
		// Compared as booleans: a male client with the female button selected gives true != false,
		// which is a change.
		if((_client.getSex() == Client.MALE) != _wSexMale.isSelected())
			return true;
		// The spinner value is wrapped in a SimpleDate the same way save builds it, so equality
		// matches what save would store.
		if(_client.getBirthDate() != null && !_client.getBirthDate().equals(
				new SimpleDate((Date)_wBirthdate.getValue(), false)))
			return true;
		if(_client.getReferringPhysician() != null && !_client.getReferringPhysician().equals(
			_wReferringPhysician.getText()))
			return true;
		if(_client.getRefPhysicianID() != null && !_client.getRefPhysicianID().equals(
			_wRefPhysicianID.getText()))
			return true;
		if(_client.getRefPhysicianAddress() != null && !_client.getRefPhysicianAddress().equals(
			_wRefPhysicianAddress.getText()))
			return true;
		// Presence is compared before value: toggling the box counts as a change even if the
		// spinner still holds the stored date, and the value check below runs only when the client
		// has a date.
		if((_client.getEvalDay() != null) != _wEvalDateEnabled.isSelected())
			return true;
		if(_client.getEvalDay() != null && !_client.getEvalDay().equals(
			new SimpleDate((Date)_wEvalDate.getValue(), false)))
			return true;
		if((_client.getFirstDay() != null) != _wFirstDayEnabled.isSelected())
			return true;
		if(_client.getFirstDay() != null && !_client.getFirstDay().equals(
			new SimpleDate((Date)_wFirstDay.getValue(), false)))
			return true;
		if(!_client.getPrognosis().equals(_wPrognosis.getText()))
			return true;

		// Comparing sizes first also guarantees that the iterator below never runs out before x
		// reaches the model size.
		if(_client.diagnosisList().size() != _diagnosisModel.getSize())
			return true;
		Iterator i;
		int x;
		// Order matters, so the same diagnoses in a different order count as a change.
		// _Diagnosis.equals compares its code with the entry's toString, which lets raw list
		// entries match their wrappers.
		for (x=0, i = _client.diagnosisList().iterator(); x<_diagnosisModel.getSize(); x++)
			if(!_diagnosisModel.elementAt(x).equals(i.next()))
				return true;

		if(!_client.getCurFuncLevel().equals(_wCurLevelFun.getText()))
			return true;

		if(_client.getInsuranceList().size() != _insuranceModel.getSize())
			return true;
			
		// Compared by position with InsuranceInfo.equals, so moving a policy with Use as Default
		// counts as an unsaved change.
		for (x=0, i = _client.getInsuranceList().iterator(); x<_insuranceModel.getSize(); x++)
			if(!_insuranceModel.elementAt(x).equals(i.next()))
				return true;


		
		if(_client.getSchedule() != null && !_client.getSchedule().equals(_wSchedule.getText()))
			return true;
		if(_client.getNotes() != null && !_client.getNotes().equals(_wNotes.getText()))
			return true;
			
		// A page that throws is logged and treated as unchanged, and the check moves on to the
		// next page.
		for (i=_customPages.iterator(); i.hasNext(); ) {
			CustomProfilePage cp = (CustomProfilePage) i.next();
			try {
				if(cp.hasUnsavedData())
					return true;
			}
			catch(Exception e) {
				CMLogger.logException("Custom Page '" + cp.getTitle() + "':", e);
			}
		}
			
		return false;
	}

	/**
	 * Writes every widget value into the client, then saves the plugin pages and the client
	 * itself. The rename goes through the database first; if it fails, a message is shown but the
	 * other fields are still saved and nothing is thrown for it.
	 */
	public void save() throws SaveFailedException {
		try {
			ClientManager.getDatabase().renameClient(
				_client, _wFirstName.getText(), _wLastName.getText());
		} catch(Exception e) {
			ErrorMessages.showCouldntRenameClient(e, _client.getName(),
			_wFirstName.getText() + " " + _wLastName.getText());
		}
		
		if(_wSexMale.isSelected())
			_client.setSex(Client.MALE);
		else
			_client.setSex(Client.FEMALE);
		
		_client.setBirthDate(new SimpleDate((Date)_wBirthdate.getValue(), false));
		_client.setReferringPhysician(_wReferringPhysician.getText());
		_client.setRefPhysicianID(_wRefPhysicianID.getText());
		_client.setRefPhysicianAddress(_wRefPhysicianAddress.getText());
		
		// A cleared box stores null, which reloadData and hasUnsavedData both read as no date.
		if(_wEvalDateEnabled.isSelected())
			_client.setEvalDay(new SimpleDate((Date)_wEvalDate.getValue(), false));
		else
			_client.setEvalDay(null);
		
		if(_wFirstDayEnabled.isSelected())
			_client.setFirstDay(new SimpleDate((Date)_wFirstDay.getValue(), false));
		else
			_client.setFirstDay(null);
		
		// The client's list is emptied and refilled with the raw codes taken from the wrappers, in
		// model order.
		_client.diagnosisList().clear();
		int i;
		for(i=0; i<_diagnosisModel.getSize(); i++)
			_client.diagnosisList().add(
				((_Diagnosis)_diagnosisModel.getElementAt(i)).icd());
		
		_client.setPrognosis(_wPrognosis.getText());
		_client.setCurFuncLevel(_wCurLevelFun.getText());
		
		// Insurance is replaced the same way, so the model's order, including a policy moved to
		// the top, becomes the client's order.
		_client.removeAllInsurance();
		for (i=0; i<_insuranceModel.getSize(); i++)
			_client.addInsurance((InsuranceInfo) _insuranceModel.getElementAt(i));
		
		_client.setSchedule(_wSchedule.getText());
		_client.setNotes(_wNotes.getText());
		
		// Plugin pages are saved before the client. The first exception from either stops the
		// remaining saves, is shown to the user and is rethrown as SaveFailedException, which
		// showServicesSummary uses to abort.
		try {
			for (Iterator i2=_customPages.iterator(); i2.hasNext(); ) {
				CustomProfilePage cp = (CustomProfilePage) i2.next();
				cp.save();
			}
			
			_client.save();
		} catch(Exception e) {
			ErrorMessages.showCouldntSaveData(e);
			throw new SaveFailedException(e);
		}
	}
	
	/**
	 * Opens the services summary, first offering to save if the panel has unsaved edits. Yes saves
	 * and gives up if that save throws, Cancel gives up, and any other answer, including No, goes
	 * on without saving, so the summary shows the stored data.
	 */
	public void showServicesSummary() {
		try {
			if(hasUnsavedData()) {
				int response = JOptionPane.showConfirmDialog(this, "Would you like to save changes to the client's profile before generating a Progress Summary? \n(If you click 'No' your changes will not be reflected in the Summary)");
			
				if(response == JOptionPane.YES_OPTION) {
					// Save
					try {
						// When save throws it has already shown its own error, so the summary is
						// simply not opened.
						save();
					} catch (SaveFailedException e1) {
						return; // cancel
					}
				}
					
				if(response == JOptionPane.CANCEL_OPTION) {
					return;
				}
			}
			
			CMWindow.raiseOrShow(this, new CMWindow(new ServicesSummary(_client)));
		}
		catch(SessionLoadException sle) {
			ErrorMessages.showCouldntLoadSession(sle);
			return;
		}
	}
	
	/**
	 * Save copies all widget values into the client before persisting, so the export sees the
	 * edits even when the final persist step failed.
	 */
	private void _createReport() {
		try {
			save();
		} catch(SaveFailedException e) {
			// the failure was already reported; export anyway
		}
		UIUtils.export(new ClientProfileExporter(_client), _client.getStorageDir(null));
	}
	
	/**
	 * An IOException from opening the client's storage directory is reported with an error message
	 * instead of propagating.
	 */
	private void _showStorageDir() {
		try {
			UIUtils.openExternalFile(_client.getStorageDir(null));
		} catch (IOException e) {
			ErrorMessages.showCouldntOpenStorage(e);
		}
	}
	
	/**
	 * Adds whatever the diagnosis field holds, including an empty string or a duplicate, then
	 * clears the field; the client sees the change only on save.
	 */
	private void _addDiagnosis() {
		_diagnosisModel.addElement(new _Diagnosis(_wDiagnosis.getText()));
		_wDiagnosis.setText("");
	}
	
	/**
	 * Does nothing when no row is selected, since the index is then -1.
	 */
	private void _removeDiagnosis() {
		if(_wDiagnosisList.getSelectedIndex() >= 0)
			_diagnosisModel.remove(_wDiagnosisList.getSelectedIndex());
	}
	
	/**
	 * Opens an editor on a new, empty policy. The override runs super.save first, so the policy is
	 * added only after the editor's own save succeeds. The contains check stops a second save from
	 * the same editor from adding it twice, and the new last row is then selected.
	 */
	private void _insuranceAdd() {
		final InsuranceInfo i = new InsuranceInfo();
		CMWindow.raiseOrShow(this, new CMWindow(new InsuranceEditor(i) {
			public void save() throws SaveFailedException {
				super.save();
				if(!_insuranceModel.contains(i)) {
					_insuranceModel.addElement(i);
					_wInsuranceList.setSelectedIndex(_insuranceModel.getSize() - 1);
				}
			}
		}));
	}
	
	/**
	 * The row index is captured when the editor opens. After the editor saves, the same object is
	 * set back at that index, so the list model reports a change and the row is repainted with the
	 * edited text.
	 */
	private void _insuranceEdit() {
		final int idx = _wInsuranceList.getSelectedIndex();
		if(_wInsuranceList.getSelectedValue() != null) {
			final InsuranceInfo i = (InsuranceInfo)_wInsuranceList.getSelectedValue();
			CMWindow.raiseOrShow(this, new CMWindow(new InsuranceEditor(i) {
				public void save() throws SaveFailedException {
					super.save();
					_insuranceModel.set(idx, i);
				}
			}));
		}
	}
	
	/**
	 * Removes the policy only from the working model; the client loses it when save runs.
	 */
	private void _insuranceRemove() {
		int idx = _wInsuranceList.getSelectedIndex();
		if(idx >= 0)
			_insuranceModel.remove(idx);
	}
	
	/**
	 * Moves the selected policy to the top and keeps it selected. With policies A, B, C and C
	 * selected at index 2, the list becomes C, A, B with index 0 selected.
	 */
	private void _insuranceUseDefault() {
		int idx = _wInsuranceList.getSelectedIndex();
		if(idx >= 0) {
			Object i= _insuranceModel.get(idx);
			_insuranceModel.remove(idx);
			_insuranceModel.add(0, i);
			_wInsuranceList.setSelectedIndex(0);
		}
	}
	
	
	/**
	 * Wraps one diagnosis code for the list, keeping the raw code for save while toString adds the
	 * quick-fill name for display.
	 */
	private static class _Diagnosis {
		private String _icd;
		_Diagnosis(String icd) {
			_icd = icd;
		}
		
		String icd() { return _icd; }
		
		/**
		 * Accepts another wrapper or any object, comparing the code with that object's toString;
		 * this lets hasUnsavedData compare wrappers directly with the client's raw list entries.
		 */
		public boolean equals(Object o) {
			if(o == null) return false;
			if(o instanceof _Diagnosis)
				return _icd.equals(((_Diagnosis)o)._icd);
			else
				return _icd.equals(o.toString());
		}
		
		/**
		 * The quick-fill name is looked up on every call. A code X1 whose quick-fill item is named
		 * Delay displays as "X1 - Delay", and a code with no matching item displays as the code
		 * alone.
		 */
		public String toString() {
			QuickFillList.Item item;
			if( (item = ClientManager.getPrefs().getQuickFillICD().findItemWithValue(_icd)) != null)
				return _icd + " - " + item.getName();
			else
				return _icd;
		}
		
	}
	
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void _initGUI() {
		// Holds the two sex radio buttons, which are added at the end of this method, so that
		// selecting one clears the other.
		javax.swing.ButtonGroup buttonGroup1 = new javax.swing.ButtonGroup();
		_wEvalDateEnabled = new javax.swing.JCheckBox();
		_wBirthdate = new javax.swing.JSpinner();
		_wBirthdate.setModel(new javax.swing.SpinnerDateModel());
		javax.swing.JLabel textLabel1 = new javax.swing.JLabel();
		_wFirstName = new javax.swing.JTextField();
		javax.swing.JLabel textLabel1_2_2 = new javax.swing.JLabel();
		_wFirstDay = new javax.swing.JSpinner();
		_wFirstDay.setModel(new javax.swing.SpinnerDateModel());
		_wSexMale = new javax.swing.JRadioButton();
		_wFirstDayEnabled = new javax.swing.JCheckBox();
		javax.swing.JLabel textLabel1_2 = new javax.swing.JLabel();
		_wLastName = new javax.swing.JTextField();
		_wSexFemale = new javax.swing.JRadioButton();
		_wEvalDate = new javax.swing.JSpinner();
		_wEvalDate.setModel(new javax.swing.SpinnerDateModel());
		// Top form grid for names, sex, birth date and the two optional dates; its cells are
		// filled further down.
		java.awt.GridBagLayout layout12 = new java.awt.GridBagLayout();
		javax.swing.JPanel layout91 = new javax.swing.JPanel();
		layout91.setOpaque(false);
		layout91.setLayout(layout12);
		javax.swing.JButton btnProgress = new javax.swing.JButton();
		btnProgress.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent event) {
				showServicesSummary();
			}
		});
		// Cancel and OK both hand this panel to CMWindow.close, passing false and true; neither
		// calls save itself.
		javax.swing.JButton btnCancel = new javax.swing.JButton();
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent event) {
				CMWindow.close(ClientProfile.this, false);
			}
		});
		javax.swing.JButton btnOK = new javax.swing.JButton();
		btnOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent event) {
				CMWindow.close(ClientProfile.this, true);
			}
		});
		javax.swing.JButton btnSaveForPrinting = new javax.swing.JButton();
		btnSaveForPrinting.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent event) {
				_createReport();
			}
		});
		// Bottom button bar holding Create Report, OK, Cancel and Services Summary.
		java.awt.GridBagLayout layout11 = new java.awt.GridBagLayout();
		javax.swing.JPanel layout51 = new javax.swing.JPanel();
		layout51.setOpaque(false);
		layout51.setLayout(layout11);
		_wNotes = new javax.swing.JTextArea();
		_wNotes.setLineWrap(true);
		_wNotes.setWrapStyleWord(true);
		// Gives the notes area a minimum size of at least 100 by 50 pixels even when its preferred
		// size is smaller; the schedule and current level areas below follow the same rule.
		java.awt.Dimension d3 = _wNotes.getPreferredSize();
		d3.height = Math.max(d3.height, 50);
		d3.width = Math.max(d3.width, 100);
		_wNotes.setMinimumSize(d3);
		javax.swing.JScrollPane scroller4 = new javax.swing.JScrollPane();
		scroller4.getViewport().add(_wNotes);
		java.awt.GridBagLayout layout10 = new java.awt.GridBagLayout();
		javax.swing.JPanel tabPage2 = new javax.swing.JPanel(new java.awt.GridBagLayout());
		tabPage2.setLayout(layout10);
		_wSchedule = new javax.swing.JTextArea();
		_wSchedule.setLineWrap(true);
		_wSchedule.setWrapStyleWord(true);
		java.awt.Dimension d2 = _wSchedule.getPreferredSize();
		d2.height = Math.max(d2.height, 50);
		d2.width = Math.max(d2.width, 100);
		_wSchedule.setMinimumSize(d2);
		javax.swing.JScrollPane scroller3 = new javax.swing.JScrollPane();
		scroller3.getViewport().add(_wSchedule);
		java.awt.GridBagLayout layout9 = new java.awt.GridBagLayout();
		javax.swing.JPanel tabPage1 = new javax.swing.JPanel(new java.awt.GridBagLayout());
		tabPage1.setLayout(layout9);
		java.awt.GridBagLayout layout7 = new java.awt.GridBagLayout();
		javax.swing.JPanel tabPage = new javax.swing.JPanel(new java.awt.GridBagLayout());
		tabPage.setLayout(layout7);
		_wCurLevelFun = new javax.swing.JTextArea();
		_wCurLevelFun.setLineWrap(true);
		_wCurLevelFun.setWrapStyleWord(true);
		java.awt.Dimension d = _wCurLevelFun.getPreferredSize();
		d.height = Math.max(d.height, 50);
		d.width = Math.max(d.width, 100);
		_wCurLevelFun.setMinimumSize(d);
		javax.swing.JScrollPane scroller1 = new javax.swing.JScrollPane();
		// Only this area turns off horizontal scrolling; word wrapping handles long lines instead.
		scroller1.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller1.getViewport().add(_wCurLevelFun);
		java.awt.GridBagLayout layout6 = new java.awt.GridBagLayout();
		javax.swing.JPanel groupBox5_2_3 = new javax.swing.JPanel();
		groupBox5_2_3.setBorder(new javax.swing.border.TitledBorder(null, "Current Level of Functioning:", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		groupBox5_2_3.setLayout(layout6);
		_wPrognosis = new javax.swing.JTextField();
		java.awt.GridBagLayout layout5 = new java.awt.GridBagLayout();
		javax.swing.JPanel groupBox5_2 = new javax.swing.JPanel();
		groupBox5_2.setBorder(new javax.swing.border.TitledBorder(null, "Prognosis:", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		groupBox5_2.setLayout(layout5);
		javax.swing.JPanel panel_1 = new javax.swing.JPanel();
		// One row with any number of columns, so the diagnosis and referring physician boxes added
		// later sit side by side at equal width, 3 pixels apart.
		java.awt.GridLayout gridLayout = new java.awt.GridLayout(1, 0);
		gridLayout.setVgap(3);
		gridLayout.setHgap(3);
		panel_1.setLayout(gridLayout);
		java.awt.GridBagLayout layout2 = new java.awt.GridBagLayout();
		javax.swing.JPanel tabTab0 = new javax.swing.JPanel(new java.awt.GridBagLayout());
		tabTab0.setLayout(layout2);
		javax.swing.JButton btnShowSavedFiles = new javax.swing.JButton("Show Saved Files...");
		btnShowSavedFiles.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent event) {
				_showStorageDir();
			}
		});
		btnShowSavedFiles.setMnemonic(KeyEvent.VK_W);
			// The built-in tabs come first in this order, and the constructor appends plugin tabs
			// after them.
			tabs = new javax.swing.JTabbedPane();

			tabs.addTab("Medical Info", tabTab0);
			tabs.addTab("Insurance", tabPage);

			javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane();
			java.awt.GridBagConstraints gridBagConstraints_3 = new java.awt.GridBagConstraints();
			// The insurance list spans all four button columns and takes all of the tab's spare
			// space.
			gridBagConstraints_3.gridwidth = 4;
			gridBagConstraints_3.fill = java.awt.GridBagConstraints.BOTH;
			gridBagConstraints_3.weighty = 1.0D;
			gridBagConstraints_3.weightx = 1.0D;
			gridBagConstraints_3.insets = new java.awt.Insets(3, 3, 3, 3);
			gridBagConstraints_3.gridy = 0;
			gridBagConstraints_3.gridx = 0;
			tabPage.add(scrollPane, gridBagConstraints_3);
			{
				_wInsuranceList = new javax.swing.JList();
				_wInsuranceList.setSelectionMode(javax.swing.DefaultListSelectionModel.SINGLE_SELECTION);
				_wInsuranceList.addMouseListener(new java.awt.event.MouseAdapter() {
					public void mouseClicked(java.awt.event.MouseEvent e) {
						// A left-button double click opens the same editor as the Edit button.
						if(e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1)
							_insuranceEdit();
					}
				});
				scrollPane.setViewportView(_wInsuranceList);
			}
			final javax.swing.JButton addInsuranceButton = new javax.swing.JButton();
			addInsuranceButton.setMnemonic(KeyEvent.VK_P);
			addInsuranceButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					_insuranceAdd();
				}
			});
			addInsuranceButton.setText("Add Policy...");
			java.awt.GridBagConstraints gridBagConstraints_4 = new java.awt.GridBagConstraints();
			gridBagConstraints_4.insets = new java.awt.Insets(3, 3, 3, 3);
			gridBagConstraints_4.gridy = 1;
			gridBagConstraints_4.gridx = 0;
			tabPage.add(addInsuranceButton, gridBagConstraints_4);

			final javax.swing.JButton editInsuranceButton = new javax.swing.JButton();
			editInsuranceButton.setMnemonic(KeyEvent.VK_T);
			editInsuranceButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					_insuranceEdit();
				}
			});
			editInsuranceButton.setText("Edit...");
			java.awt.GridBagConstraints gridBagConstraints_5 = new java.awt.GridBagConstraints();
			gridBagConstraints_5.insets = new java.awt.Insets(3, 3, 3, 3);
			gridBagConstraints_5.gridy = 1;
			gridBagConstraints_5.gridx = 1;
			tabPage.add(editInsuranceButton, gridBagConstraints_5);
			final javax.swing.JButton defaultInsuranceButton = new javax.swing.JButton();
			defaultInsuranceButton.setMnemonic(KeyEvent.VK_U);
			defaultInsuranceButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					_insuranceUseDefault();
				}
			});
			defaultInsuranceButton.setText("Use as Default");
			java.awt.GridBagConstraints gridBagConstraints_6 = new java.awt.GridBagConstraints();
			gridBagConstraints_6.insets = new java.awt.Insets(3, 3, 3, 3);
			gridBagConstraints_6.gridy = 1;
			gridBagConstraints_6.gridx = 2;
			tabPage.add(defaultInsuranceButton, gridBagConstraints_6);
			final javax.swing.JButton removeInsuranceButton = new javax.swing.JButton();
			removeInsuranceButton.setMnemonic(KeyEvent.VK_V);
			removeInsuranceButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					_insuranceRemove();
				}
			});
			removeInsuranceButton.setText("Remove");
			java.awt.GridBagConstraints gridBagConstraints_7 = new java.awt.GridBagConstraints();
			// Weight and an east anchor push Remove to the right edge, apart from the other three
			// buttons.
			gridBagConstraints_7.anchor = java.awt.GridBagConstraints.EAST;
			gridBagConstraints_7.weightx = 1.0;
			gridBagConstraints_7.insets = new java.awt.Insets(3, 3, 3, 3);
			gridBagConstraints_7.gridy = 1;
			gridBagConstraints_7.gridx = 3;
			tabPage.add(removeInsuranceButton, gridBagConstraints_7);

			tabs.addTab("Schedule", tabPage1);
			tabs.addTab("Notes", tabPage2);
		java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
		setLayout(layout);

		_wEvalDateEnabled.setText("Date of Evaluation:");
		textLabel1.setDisplayedMnemonic(KeyEvent.VK_F);
		textLabel1.setText("First Name:");
		textLabel1.setLabelFor(_wFirstName);
		textLabel1_2_2.setDisplayedMnemonic(KeyEvent.VK_B);
		textLabel1_2_2.setText("Birthdate:");
		textLabel1_2_2.setLabelFor(_wBirthdate);
		_wSexMale.setMnemonic(KeyEvent.VK_M);
		_wSexMale.setText("Male");
		_wFirstDayEnabled.setMnemonic(KeyEvent.VK_I);
		_wFirstDayEnabled.setText("First Day:");
		textLabel1_2.setDisplayedMnemonic(KeyEvent.VK_L);
		textLabel1_2.setText("Last Name:");
		textLabel1_2.setLabelFor(_wLastName);
		_wSexFemale.setMnemonic(KeyEvent.VK_E);
		_wSexFemale.setText("Female");
		btnProgress.setMnemonic(KeyEvent.VK_S);
		btnProgress.setText("Services Summary...");
		btnCancel.setText("Cancel");
		btnOK.setText("OK");
		btnSaveForPrinting.setMnemonic(KeyEvent.VK_R);
		btnSaveForPrinting.setText("Create Report...");

		// Row 0 holds the name labels and fields, row 1 the birth date and sex buttons, and row 2
		// the two optional dates; the last name and first day spinner span two columns to line up
		// under and over the sex buttons.
		layout91.add(_wLastName, new java.awt.GridBagConstraints(3, 0, 2, 1, 1, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout91.add(_wEvalDate, new java.awt.GridBagConstraints(1, 2, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout91.add(_wSexFemale, new java.awt.GridBagConstraints(4, 1, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout91.add(textLabel1_2, new java.awt.GridBagConstraints(2, 0, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout91.add(_wFirstDayEnabled, new java.awt.GridBagConstraints(2, 2, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout91.add(_wFirstName, new java.awt.GridBagConstraints(1, 0, 1, 1, 1, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout91.add(_wSexMale, new java.awt.GridBagConstraints(3, 1, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout91.add(_wFirstDay, new java.awt.GridBagConstraints(3, 2, 2, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout91.add(textLabel1_2_2, new java.awt.GridBagConstraints(0, 1, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout91.add(textLabel1, new java.awt.GridBagConstraints(0, 0, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout91.add(_wBirthdate, new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout91.add(_wEvalDateEnabled, new java.awt.GridBagConstraints(0, 2, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		// Only the outer two buttons have horizontal weight, so Create Report sits at the left,
		// Services Summary at the right, and OK and Cancel stay together in between.
		layout51.add(btnSaveForPrinting, new java.awt.GridBagConstraints(0, 0, 1, 1, 1, 0,
			java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout51.add(btnOK, new java.awt.GridBagConstraints(1, 0, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout51.add(btnCancel, new java.awt.GridBagConstraints(2, 0, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		layout51.add(btnProgress, new java.awt.GridBagConstraints(3, 0, 1, 1, 1, 0,
			java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.NONE,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));


		tabPage2.add(scroller4, new java.awt.GridBagConstraints(0, 0, 1, 1, 1, 1,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));


		tabPage1.add(scroller3, new java.awt.GridBagConstraints(0, 0, 1, 1, 1, 1,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));


		groupBox5_2_3.add(scroller1, new java.awt.GridBagConstraints(0, 0, 1, 1, 1, 1,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));


		groupBox5_2.add(_wPrognosis, new java.awt.GridBagConstraints(0, 1, 1, 1, 1, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		
		// Medical Info Tab
		
		java.awt.GridBagConstraints gridBagConstraints_13 = new java.awt.GridBagConstraints();
		// Medical Info rows weigh 1 for the diagnosis and physician boxes, 0 for prognosis and 2
		// for current level of functioning, so 300 spare pixels give 100 to the top row and 200 to
		// the functioning box.
		gridBagConstraints_13.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints_13.weighty = 1.0;
		gridBagConstraints_13.weightx = 1.0;
		gridBagConstraints_13.insets = new java.awt.Insets(3, 3, 3, 3);
		gridBagConstraints_13.gridx = 0;
		gridBagConstraints_13.gridy = 0;
		tabTab0.add(panel_1, gridBagConstraints_13);

		_wDiagnosis = new javax.swing.JTextField();
		QuickFillCombo quickFillCombo_1 = new QuickFillCombo();
		// Uses the same ICD quick-fill list that _Diagnosis.toString searches for display names.
		quickFillCombo_1.setModel(ClientManager.getPrefs().getQuickFillICD());
		quickFillCombo_1.setComboFor(_wDiagnosis);
		quickFillCombo_1.setTitle("Diagnosis");
		quickFillCombo_1.setValueLabel("ICD Code");

		_wDiagnosisList = new javax.swing.JList();
		javax.swing.JScrollPane scroller = new javax.swing.JScrollPane();
		scroller.getViewport().add(_wDiagnosisList);
		javax.swing.JButton btnDiagnosisAdd = new javax.swing.JButton("Add");
		btnDiagnosisAdd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent event) {
				_addDiagnosis();
			}
		});

		javax.swing.JButton btnDiagnosisRemove = new javax.swing.JButton("Remove");
		btnDiagnosisRemove.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent event) {
				_removeDiagnosis();
			}
		});
		java.awt.GridBagLayout layout3 = new java.awt.GridBagLayout();

		javax.swing.JPanel groupBox5 = new javax.swing.JPanel();
		panel_1.add(groupBox5);


		groupBox5.setBorder(new javax.swing.border.TitledBorder(null, "Diagnosis:", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		groupBox5.setLayout(layout3);
		groupBox5.add(_wDiagnosis, new java.awt.GridBagConstraints(0, 2, 1, 1, 1, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		groupBox5.add(btnDiagnosisRemove, new java.awt.GridBagConstraints(2, 2, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		groupBox5.add(btnDiagnosisAdd, new java.awt.GridBagConstraints(1, 2, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		// The list fills row 0 across all three columns, the quick-fill combo takes row 1, and row
		// 2 holds the text field with Add and Remove.
		groupBox5.add(scroller, new java.awt.GridBagConstraints(0, 0, 3, 1, 1, 1,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));

		java.awt.GridBagConstraints gridBagConstraints_2 = new java.awt.GridBagConstraints();
		gridBagConstraints_2.gridwidth = 3;
		gridBagConstraints_2.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints_2.insets = new java.awt.Insets(3, 3, 3, 3);
		gridBagConstraints_2.gridy = 1;
		gridBagConstraints_2.gridx = 0;
		groupBox5.add(quickFillCombo_1, gridBagConstraints_2);


		final javax.swing.JPanel panel = new javax.swing.JPanel();
		panel_1.add(panel);


		panel.setBorder(new javax.swing.border.TitledBorder(null, "Referring Physician:", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		panel.setLayout(new java.awt.GridBagLayout());

		final javax.swing.JLabel textLabel1_2_2_2 = new javax.swing.JLabel();
		java.awt.GridBagConstraints gridBagConstraints_9 = new java.awt.GridBagConstraints();
		gridBagConstraints_9.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints_9.gridy = 0;
		gridBagConstraints_9.gridx = 0;
		gridBagConstraints_9.insets = new java.awt.Insets(3, 3, 3, 3);
		panel.add(textLabel1_2_2_2, gridBagConstraints_9);

		textLabel1_2_2_2.setDisplayedMnemonic(KeyEvent.VK_A);
		textLabel1_2_2_2.setText("Name:");
		_wReferringPhysician = new javax.swing.JTextField();
		java.awt.GridBagConstraints gridBagConstraints_10 = new java.awt.GridBagConstraints();
		gridBagConstraints_10.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints_10.weightx = 1.0;
		gridBagConstraints_10.gridy = 0;
		gridBagConstraints_10.gridx = 1;
		gridBagConstraints_10.insets = new java.awt.Insets(3, 3, 3, 3);
		panel.add(_wReferringPhysician, gridBagConstraints_10);

		textLabel1_2_2_2.setLabelFor(_wReferringPhysician);

		final javax.swing.JLabel textLabel1_2_3 = new javax.swing.JLabel();
		java.awt.GridBagConstraints gridBagConstraints_11 = new java.awt.GridBagConstraints();
		gridBagConstraints_11.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints_11.weightx = 0.0;
		gridBagConstraints_11.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints_11.gridy = 1;
		gridBagConstraints_11.gridx = 0;
		gridBagConstraints_11.insets = new java.awt.Insets(3, 3, 3, 3);
		panel.add(textLabel1_2_3, gridBagConstraints_11);

		textLabel1_2_3.setDisplayedMnemonic(KeyEvent.VK_N);
		textLabel1_2_3.setText("ID No.:");
		_wRefPhysicianID = new javax.swing.JTextField();
		java.awt.GridBagConstraints gridBagConstraints_12 = new java.awt.GridBagConstraints();
		gridBagConstraints_12.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints_12.weightx = 1.0;
		gridBagConstraints_12.gridy = 1;
		gridBagConstraints_12.gridx = 1;
		gridBagConstraints_12.insets = new java.awt.Insets(3, 3, 3, 3);
		panel.add(_wRefPhysicianID, gridBagConstraints_12);

		textLabel1_2_3.setLabelFor(_wRefPhysicianID);

		final javax.swing.JLabel addressLabel = new javax.swing.JLabel();
		addressLabel.setDisplayedMnemonic(KeyEvent.VK_D);
		addressLabel.setText("Address:");
		java.awt.GridBagConstraints gridBagConstraints_8 = new java.awt.GridBagConstraints();
		gridBagConstraints_8.insets = new java.awt.Insets(3, 3, 3, 3);
		gridBagConstraints_8.gridy = 2;
		gridBagConstraints_8.gridx = 0;
		panel.add(addressLabel, gridBagConstraints_8);

		javax.swing.JScrollPane scrollPane_1 = new javax.swing.JScrollPane();
		java.awt.GridBagConstraints gridBagConstraints_14 = new java.awt.GridBagConstraints();
		gridBagConstraints_14.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints_14.weighty = 1.0;
		gridBagConstraints_14.weightx = 1.0;
		gridBagConstraints_14.insets = new java.awt.Insets(3, 3, 3, 3);
		gridBagConstraints_14.gridy = 2;
		gridBagConstraints_14.gridx = 1;
		panel.add(scrollPane_1, gridBagConstraints_14);
		{
			_wRefPhysicianAddress = new javax.swing.JTextArea();
			_wRefPhysicianAddress.setLineWrap(true);
			_wRefPhysicianAddress.setWrapStyleWord(true);
			scrollPane_1.setViewportView(_wRefPhysicianAddress);
		}


		// Top and bottom insets of 15 pixels set the prognosis row apart from the boxes above and
		// below it.
		tabTab0.add(groupBox5_2, new java.awt.GridBagConstraints(0, 1, 1, 1, 1, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL,
			new java.awt.Insets(15, 3, 15, 3), 0, 0));


		QuickFillCombo prognosisQFC = new QuickFillCombo();
		prognosisQFC.setModel(ClientManager.getPrefs().getQuickFillPrognosis());
		prognosisQFC.setComboFor(_wPrognosis);
		prognosisQFC.setTitle("Prognosis");
		prognosisQFC.setValueLabel("Prognosis");
		java.awt.GridBagConstraints gridBagConstraints_1 = new java.awt.GridBagConstraints();
		gridBagConstraints_1.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints_1.insets = new java.awt.Insets(3, 3, 3, 3);
		groupBox5_2.add(prognosisQFC, gridBagConstraints_1);


		tabTab0.add(groupBox5_2_3, new java.awt.GridBagConstraints(0, 2, 1, 1, 1, 2,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));


		// Outer rows are the top form at 0, Show Saved Files at 1, the tabs at 2 and the button
		// bar at 3; only the tabs carry weight, so they take all resizing.
		add(tabs, new java.awt.GridBagConstraints(0, 2, 1, 1, 1, 1,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH,
			new java.awt.Insets(3, 3, 3, 3), 0, 0));


		add(layout51, new java.awt.GridBagConstraints(0, 3, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH,
			new java.awt.Insets(0, 0, 0, 0), 0, 0));


		add(layout91, new java.awt.GridBagConstraints(0, 0, 1, 1, 0, 0,
			java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH,
			new java.awt.Insets(0, 0, 0, 0), 0, 0));


		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 8, 3);
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridx = 0;
		add(btnShowSavedFiles, gridBagConstraints);
		// Until reloadData selects one of the two buttons, neither is selected.
		buttonGroup1.add(_wSexMale);
		buttonGroup1.add(_wSexFemale);
	}
}
