/*
 * Shows one client's sessions in an editable table where each row can be marked for printing and
 * given a CPT code, a unit count and a unit charge, with a running total and a date range for a
 * services-summary report. SessionModel wraps each loaded Session in an Entry that holds edited
 * copies of those values. The edits stay in the entries until saveToSessions writes them back,
 * which happens on save, on Create Report and when the user picks Save while closing. The outer
 * panel keeps the total label and the start/end spinners in step with the include flags, and
 * exposes notes, dates, the model and the session-detail choice through public getters. Charge
 * edits also store a per-code default charge in the shared Preferences, and a later change of code
 * reads that default back.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.Preferences;
import com.taltevex.clientmanager.model.QuickFillList;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.clientmanager.model.SessionLoadException;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.ErrorMessages;
import com.taltevex.clientmanager.ui.QuickFillCombo;
import com.taltevex.clientmanager.ui.QuickFillEditor;
import com.taltevex.clientmanager.ui.UIUtils;
import com.taltevex.cmapp.export.ServicesSummaryExporter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Panel that CMWindow hosts; the three interfaces supply its widget, title and size, a custom save
 * path through save and hasUnsavedData, and a veto on closing through onClose.
 */
public class ServicesSummary extends JPanel implements CMWindow.Contents, CMWindow.CustomSavable, CMWindow.Closable {
    /**
     * Table model over the client's sessions, one Entry per row, in the order they were added.
     * Column indexes are the outer class's INCLUDE..CHARGE constants, so those constants,
     * getColumnCount, getColumnName and getColumnClass must stay in step.
     */
    public class SessionModel extends AbstractTableModel {
        /**
         * Holds Entry objects only; every read casts each element back to Entry.
         */
        private ArrayList _sessions = new ArrayList();

        /**
         * Edited working copy of one session's billing values; the Session itself is changed only
         * by saveToSessions.
         */
        public class Entry {
            public Session session;

            /**
             * Whether the row is checked for printing; starts checked only for sessions not
             * already marked as included in an earlier summary.
             */
            public boolean include;
            /**
             * Item from the CPT quick-fill list, or null when neither the stored code nor the
             * default code is in that list.
             */
            QuickFillList.Item cptCode;
            double units;
            double charge;

            Entry(Session s) {
                QuickFillList cptList = ClientManager.getPrefs().getQuickFillCPT();

                this.session = s;
                this.include = !session.wasIncludedInSummary();
                this.cptCode = cptList.findItemWithValue(s.getCPTCode());

                // If the session's stored code is not in the current quick-fill list, the entry
                // falls back to the item whose value is "92507". This stays null if that item is
                // missing too, and later reads then use the session's stored code instead.
                if (this.cptCode == null)
                    this.cptCode = cptList.findItemWithValue(Session.DEFAULT_CPT);

                // Units and charge are copied here, so table edits do not touch the session until
                // saveToSessions runs.
                this.units = session.getNumUnits();
                this.charge = session.getCharge();
            }

            /**
             * Code string used for saving and comparing: the chosen item's value, or the session's
             * own stored code when no item was found.
             */
            private String cptValue() {
                return (cptCode != null) ? cptCode.getValue() : session.getCPTCode();
            }
        }

        void clear() {
            _sessions.clear();
            fireTableDataChanged();
        }

        /**
         * Inserts at index n, shifting later rows down, and reports just that one inserted row so
         * the table does not redraw everything.
         */
        void addSession(int n, Session s) {
            _sessions.add(n, new Entry(s));
            fireTableRowsInserted(n, n);
        }

        /**
         * Appends at the end; the row index reported is the new last index, size minus one.
         */
        void addSession(Session s) {
            _sessions.add(new Entry(s));
            fireTableRowsInserted(_sessions.size() - 1,
                                  _sessions.size() - 1);
        }

        /**
         * Checks exactly the entries whose session is in the given set and unchecks the rest;
         * membership goes by the Session's equals and hashCode.
         */
        public void setShownSessions(HashSet sessions) {
            Iterator i = _sessions.iterator();

            while (i.hasNext()) {
                Entry ent = (Entry)i.next();

                ent.include = sessions.contains(ent.session);
            }

            fireTableDataChanged();
        }

        public Session session(int n) {
            return ((Entry)_sessions.get(n)).session;
        }

        /**
         * Read-only view over the live list, so callers can iterate entries but cannot add or
         * remove them behind the table's back.
         */
        public List entries() {
            return Collections.unmodifiableList(_sessions);
        }

        /**
         * Removes row n and reports its deletion so the JTable drops it.
         */
        void removeSession(int n) {
            _sessions.remove(n);
            fireTableRowsDeleted(n, n);
        }

        /**
         * Header captions; any index outside 0..4 gets null.
         */
        public String getColumnName(int n) {
            switch (n) {
            case INCLUDE:
                return "Print?";
            case DATE:
                return "Date";
            case CPT_CODE:
                return "CPT Code";
            case UNITS:
                return "Units";
            case CHARGE:
                return "Unit Charge";
            default:
                return null;
            }
        }

        /**
         * JTable picks default renderers and editors from these classes, which is what turns the
         * include column into checkboxes and the two number columns into numeric editors. Each
         * Class is loaded by name once and cached in a static field of the outer class, shared by
         * every instance; UNITS and CHARGE share the same cached Double class.
         */
        public Class getColumnClass(int n) {
            switch (n) {
            case INCLUDE:
                return (booleanClass == null) ?
                    (booleanClass = loadClass("java.lang.Boolean")) :
                    booleanClass;
            case DATE:
                return (simpleDateClass == null) ?
                    (simpleDateClass =
                     loadClass("com.taltevex.clientmanager.model.SimpleDate")) :
                    simpleDateClass;
            case CPT_CODE:
                return (quickFillItemClass == null) ?
                    (quickFillItemClass =
                     loadClass("com.taltevex.clientmanager.model.QuickFillList$Item")) :
                    quickFillItemClass;
            case UNITS:
                return (doubleClass == null) ?
                    (doubleClass = loadClass("java.lang.Double")) :
                    doubleClass;
            case CHARGE:
                return (doubleClass == null) ?
                    (doubleClass = loadClass("java.lang.Double")) :
                    doubleClass;
            default:
                return null;
            }
        }

        /**
         * Must match the five column constants INCLUDE through CHARGE.
         */
        public int getColumnCount() {
            return 5;
        }

        public int getRowCount() {
            return _sessions.size();
        }

        /**
         * INCLUDE is autoboxed to Boolean for the checkbox renderer; DATE is returned as the
         * session date's formatted string; CPT_CODE is the Item itself, possibly null; units and
         * charge are boxed as Double so the column renderers can format them.
         */
        public Object getValueAt(int row, int col) {
            Entry e = (Entry)_sessions.get(row);

            switch (col) {
            case INCLUDE:
                return e.include;
            case DATE:
                return e.session.getDate().toDateString();
            case CPT_CODE:
                return e.cptCode;
            case UNITS:
                return new Double(e.units);
            case CHARGE:
                return new Double(e.charge);
            default:
                return null;
            }
        }

        /**
         * Applies a cell edit to the row's Entry, then recomputes the total and reports the edited
         * cell. Flipping INCLUDE also recomputes the date range, and choosing a CPT code replaces
         * the row's charge with the default charge stored for that code. For example, a row
         * charging 60 that is switched to a code whose stored default is 75 now charges 75, and
         * the total moves with it.
         */
        public void setValueAt(Object val, int row, int col) {
            super.setValueAt(val, row, col);

            Entry e = (Entry)_sessions.get(row);

            switch (col) {
            case INCLUDE:
                e.include = ((Boolean)val).booleanValue();
                _adjustDateRange();
                break;
            case CPT_CODE:
                QuickFillList.Item qfi = (QuickFillList.Item)val;
                Preferences prefs = ClientManager.getPrefs();

                e.cptCode = qfi;

                // Update the charge in the cell as well.
                e.charge = prefs.getCPTDefaultCharge(qfi.getValue());
                // The charge cell is refreshed separately because only the edited CPT cell is
                // reported at the end of this method.
                fireTableCellUpdated(row, CHARGE);

                break;
            case UNITS:
                // Any Number from the editor is accepted and kept as a double.
                e.units = ((Number)val).doubleValue();
                break;
            case CHARGE:
                // This prefs is the variable declared in the CPT_CODE case; it shares the switch
                // block's scope but must be assigned here because that case's initializer does not
                // run on this path.
                prefs = ClientManager.getPrefs();
                e.charge = ((Number)val).doubleValue();
                // Stores the typed charge as the default for this row's code, so picking that code
                // on any row later fills in this charge.
                prefs.setCPTDefaultCharge(e.cptValue(), e.charge);
                break;
            }

            // Runs after every column's edit so the total label never lags behind a changed
            // include flag, unit count or charge.
            _recalcTotal();
            fireTableCellUpdated(row, col);
        }

        /**
         * Every column except the date can be edited.
         */
        public boolean isCellEditable(int row, int col) {
            return col != DATE;
        }

        /**
         * True as soon as any entry's code, units or charge differs from its session. A change
         * only to the include flag is not compared here. An entry whose stored code was missing
         * from the quick-fill list and fell back to the default item counts as changed from the
         * start, because cptValue no longer matches the stored code.
         */
        boolean hasUnsavedData() {
            Iterator i = _sessions.iterator();

            while (i.hasNext()) {
                Entry e = (Entry)i.next();

                if (!e.session.getCPTCode().equals(e.cptValue()))
                    return true;

                if (e.session.getNumUnits() != e.units)
                    return true;

                if (e.session.getCharge() != e.charge)
                    return true;
            }

            return false;
        }

        /**
         * Writes every entry back into its session and saves each one, then saves the preferences
         * once, which persists any default charges set by charge edits. A failed session save
         * shows an error and the loop goes on to the next entry.
         */
        void saveToSessions() {
            Iterator i = _sessions.iterator();
            Preferences prefs = ClientManager.getPrefs();

            while (i.hasNext()) {
                Entry e = (Entry)i.next();

                // The included flag is only ever set here, never cleared.
                if (e.include)
                    e.session.setIncludedInSummary(e.include);

                // Code, units and charge are written for every entry, checked or not.
                e.session.setCPTCode(e.cptValue());
                e.session.setNumUnits(e.units);
                e.session.setCharge(e.charge);

                try {
                    e.session.save();
                } catch (Exception ex) {
                    ErrorMessages.showCouldntSaveSession(ex);
                }
            }

            try {
                prefs.save();
            } catch (Exception e) {
                ErrorMessages.showCouldntSaveSettings(e);
            }
        }
    }

    /**
     * Client whose sessions and notes this panel shows; fixed once the constructor runs.
     */
    private Client _client;
    private SessionModel _model;
    /**
     * Used both for the charge column renderer and for the total label text.
     */
    private NumberFormat _currencyFmt;
    /**
     * Pattern "0.0" shows units with exactly one decimal, so 2 renders as "2.0".
     */
    private NumberFormat _unitFmt;

    /**
     * Model column indexes, used for the JTable's column lookups and for the model's switches;
     * they must stay 0..4 in this order.
     */
    private static final int INCLUDE = 0;
    private static final int DATE = 1;
    private static final int CPT_CODE = 2;
    private static final int UNITS = 3;
    private static final int CHARGE = 4;

    private JTable _wSessions;
    private JSpinner _wEndDate;
    private JSpinner _wStartDate;
    private JLabel _wFirstDay;
    private JLabel _wBirthdate;
    private JLabel _wEvalDate;
    private JLabel _wPrognosis;
    private JLabel _wReferringPhysician;
    private JLabel _wClient;
    private JLabel _wProviderInfo;
    private JTextArea _wNotes;
    private JLabel _wTotal;
    private JRadioButton _wSessionFull;
    private JRadioButton _wSessionAbbreviated;
    private JRadioButton _wSessionSummary;
    private JCheckBox _wIncludeSessions;
    /**
     * Groups the three session-detail radio buttons so selecting one clears the others.
     */
    private ButtonGroup _bgSession = new ButtonGroup();

    /**
     * Creates the services summary for the given client.
     */
    public ServicesSummary(Client client) throws SessionLoadException {
        // Builds the panel for the given client and fills the table from the client's sessions.
        // The order matters: _initGUI must create the widgets before any of them are configured,
        // the model must be set on the table before its columns are fetched, because the JTable
        // builds its columns from the model, and _updateSessions runs last because it needs both
        // the model and the currency format.
        Preferences prefs = ClientManager.getPrefs();
        String dateFmt = prefs.getDateFormat();
        // Combo box over the CPT quick-fill list, used below as the editor for the CPT column.
        JComboBox cptList = new JComboBox(new QuickFillCombo.Model(prefs.getQuickFillCPT()));

        _initGUI();

        _client = client;
        _model = new SessionModel();
        _currencyFmt = NumberFormat.getCurrencyInstance();
        _unitFmt = new DecimalFormat("0.0");

        // Both date spinners show dates in the format chosen in the preferences.
        _wStartDate.setEditor(new JSpinner.DateEditor(_wStartDate, dateFmt));
        _wEndDate.setEditor(new JSpinner.DateEditor(_wEndDate, dateFmt));

        UIUtils.enabledBuddy(_wIncludeSessions, _wSessionSummary, false);
        UIUtils.enabledBuddy(_wIncludeSessions, _wSessionAbbreviated, false);
        UIUtils.enabledBuddy(_wIncludeSessions, _wSessionFull, false);

        // Setting the model makes the table create its five columns, which the getColumn calls
        // below depend on.
        _wSessions.setModel(_model);

        TableColumn includeCol = _wSessions.getColumnModel().getColumn(INCLUDE);
        TableColumn dateCol = _wSessions.getColumnModel().getColumn(DATE);
        TableColumn cptCol = _wSessions.getColumnModel().getColumn(CPT_CODE);
        TableColumn unitCol = _wSessions.getColumnModel().getColumn(UNITS);
        TableColumn chargeCol = _wSessions.getColumnModel().getColumn(CHARGE);

        includeCol.setPreferredWidth(40);
        dateCol.setPreferredWidth(100);
        // Editing a CPT cell opens the quick-fill combo; the chosen item reaches setValueAt as a
        // QuickFillList.Item.
        cptCol.setCellEditor(new DefaultCellEditor(cptList));
        cptCol.setPreferredWidth(500);
        // Units and charge get formatted, right-aligned renderers in place of the default ones for
        // Double.
        unitCol.setCellRenderer(new _FormattedRenderer(_unitFmt));
        unitCol.setPreferredWidth(100);
        chargeCol.setCellRenderer(new _FormattedRenderer(_currencyFmt));
        chargeCol.setPreferredWidth(100);

        _updateSessions();
    }

	public Client getClient() {
        return _client;
    }

    public String getNotes() {
        return _wNotes.getText();
    }

    public SessionModel getModel() {
        return _model;
    }

    /**
     * Reads the start spinner's current Date, whether set by the user or by _adjustDateRange.
     */
    public SimpleDate getStartDate() {
        return new SimpleDate((Date)_wStartDate.getModel().getValue(), false);
    }

    public SimpleDate getEndDate() {
        return new SimpleDate((Date)_wEndDate.getModel().getValue(), false);
    }

    /**
     * Maps the session-detail options to a number: -1 when the include checkbox is off or no
     * option is selected, 0 for Summary, 1 for Abbreviated, 2 for Full. Abbreviated is the one
     * selected when the panel is built.
     */
    public int getIncludeSessions() {
        if (!_wIncludeSessions.isSelected())
            return -1;

        if (_wSessionSummary.isSelected())
            return 0;
        else if (_wSessionAbbreviated.isSelected())
            return 1;
        else if (_wSessionFull.isSelected())
            return 2;

        return -1;
    }

	/**
	 * @see com.taltevex.clientmanager.ui.CMWindow.Contents#getWidget()
	 */
	public JComponent getWidget() {
		return this;
	}

	/**
	 * @see com.taltevex.clientmanager.ui.CMWindow.Contents#getTitle()
	 */
	public String getTitle() {
		// Window title in "Last, First" form.
		return _client.getLastName() + ", " + _client.getFirstName();
	}

	public Dimension getInitialSize() {
		return new Dimension(750, 700);
	}

    /**
     * Fills the provider block from the preferences and the client block and notes from the
     * client. Evaluation and first-day dates show as empty text when the client has none; until
     * this runs those labels hold their placeholder text.
     */
    public void reloadData() {
        Preferences prefs = ClientManager.getPrefs();

		// Provider name and title, address and phone go on three lines; _htmlify turns the
		// newlines into breaks the label can show.
		_wProviderInfo.setText(_htmlify(prefs.getName() + ", " + prefs.getTitle() +
                                        "\n" + prefs.getAddress() +
                                        "\n" + prefs.getPhoneNum()));
		_wClient.setText(_client.getName());
		_wBirthdate.setText(_client.getBirthDate().toDateString());
		_wReferringPhysician.setText(_client.getReferringPhysician());
		_wEvalDate.setText(_client.getEvalDay() != null ? _client.getEvalDay().toDateString() : "");
		_wFirstDay.setText(_client.getFirstDay() != null ? _client.getFirstDay().toDateString() : "");
		_wPrognosis.setText(_client.getPrognosis());
		// Loading the notes here sets the baseline that hasUnsavedData compares the text area
		// against.
		_wNotes.setText(_client.getProgressNotes());
    }

    /**
     * Unsaved means either the notes text differs from the client's stored notes or the model
     * reports a changed code, unit count or charge.
     */
    public boolean hasUnsavedData() {
        if (!_client.getProgressNotes().equals(_wNotes.getText()))
            return true;
        else if (_model.hasUnsavedData())
            return true;

        return false;
    }

    /**
     * Notes go onto the client object; the model then saves each session and the preferences.
     */
    public void save() {
        _client.setProgressNotes(_wNotes.getText());
        _model.saveToSessions();
    }

    /**
     * Give the user the option to save client data before closing the window.
     *
     * @return <code>true</code> If the data was saved, or if the user doesn't want to save it.
     * <code>false</code> If the user wishes to stay in the editor.
     */
    public boolean onClose() {
        // With nothing unsaved the window closes without asking.
        if (hasUnsavedData()) {
            // With three custom options the dialog returns the chosen index, 0 for Save and 1 for
            // Don't Save, which line up with YES_OPTION and NO_OPTION. Cancel, or closing the
            // dialog, gives any other value and keeps the window open.
            int response = JOptionPane.showOptionDialog(null,
                                                        "Would you like to remember the notes and CPT codes?",
                                                        "Save",
                                                        JOptionPane.YES_NO_OPTION,
                                                        JOptionPane.QUESTION_MESSAGE,
                                                        null,
                                                        new String[] { "Save", "Don't Save", "Cancel" },
                                                        "Save"
                                                        );

            if (response == JOptionPane.YES_OPTION) {
                save();
                return true;
            } else if (response == JOptionPane.NO_OPTION) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
	 * Do nothing
	 *
	 * @param w The child being closed.
	 */
    public void onChildClosed(CMWindow w) { }

    /**
     * Loads the rows first, because the date range is taken from the loaded entries' include
     * flags.
     */
    private void _updateSessions() {
        _repopulateSessions();
        _adjustDateRange();
    }

    /**
     * Saves all entries before exporting so the sessions hold the current codes, units and charges
     * and the included sessions carry their summary mark. The panel itself is passed to the
     * exporter along with the client's storage folder.
     */
    private void _createReport() {
        _model.saveToSessions();
        UIUtils.export(new ServicesSummaryExporter(this), _client.getStorageDir(null));
    }

    /**
     * Opens the shared CPT quick-fill list in its own editor window, or raises that window if it
     * is already open.
     */
    private void _editCPTCodes() {
        CMWindow.raiseOrShow(this,
                             new CMWindow(new QuickFillEditor("CPT Codes",
                                                              ClientManager.getPrefs().getQuickFillCPT(),
                                                              "CPT Code")));

    }

    /**
     * Loads every session the client lists and appends it as a row. A session that fails to load
     * shows an error and is skipped, so the table can hold fewer rows than the client has
     * sessions. The total is computed once after all rows are in.
     */
    private void _repopulateSessions() {
        Iterator itr = _client.sessionIterator();

        while (itr.hasNext()) {
            try {
                Client.SessionListItem sli = (Client.SessionListItem)itr.next();
                Session s = sli.get();

                _model.addSession(s);
            } catch (SessionLoadException e) {
                ErrorMessages.showCouldntLoadSession(e);
            }
        }

        _recalcTotal();
    }

    /**
     * Sets the start spinner to the date of the first checked entry and the end spinner to the
     * date of the last one, in table order rather than by comparing dates. For example, with rows
     * dated Jan 3 (checked), Jan 5 (unchecked) and Jan 9 (checked), the range becomes Jan 3 to Jan
     * 9. With no checked rows both spinners keep their current values.
     */
    private void _adjustDateRange() {
        Iterator i = _model.entries().iterator();
        SimpleDate start = null;
        SimpleDate end = null;

        while (i.hasNext()) {
            SessionModel.Entry e = (SessionModel.Entry)i.next();

            if (e.include && start == null)
                start = e.session.getDate();

            if (e.include)
                end = e.session.getDate();
        }

        if (start != null)
            _wStartDate.setValue(start.toDate());

        if (end != null)
            _wEndDate.setValue(end.toDate());
    }

    /**
     * Totals units times unit charge over the checked rows only, formatted as currency in the
     * default locale. For example, 2 units at 50 and 1.5 units at 80 give 100 + 120 = 220; with
     * nothing checked the total is 0.
     */
    private void _recalcTotal() {
        Iterator i = _model.entries().iterator();
        double sum = 0;
        int count = 0;

        while (i.hasNext()) {
            SessionModel.Entry e = (SessionModel.Entry)i.next();

            if (!e.include)
                continue;

            sum += e.units * e.charge;
            count++;
        }

        _wTotal.setText(_currencyFmt.format(sum));
    }

    /**
     * Sets each selected session's "include" field to true.
     */
	private void _showSelected() {
        // Selected rows are table view indexes; each goes through the table's setValueAt, so the
        // model recomputes the total and the date range after every row.
        int[] rows = _wSessions.getSelectedRows();

        for (int i = 0; i < rows.length; i++)
            _wSessions.setValueAt(true, rows[i], INCLUDE);
    }

    /**
     * Sets each selected session's "include" field to false.
     */
    private void _hideSelected() {
        int[] rows = _wSessions.getSelectedRows();

        for (int i = 0; i < rows.length; i++)
            _wSessions.setValueAt(false, rows[i], INCLUDE);
    }

    /**
     * JLabel renders text as HTML only when it starts with "<html>", which is how the newlines can
     * appear as line breaks; for example "A\nB" becomes "<html>A<br>B</html>".
     */
    private String _htmlify(String src) {
        return "<html>" + src.replaceAll("\n", "<br>") + "</html>";
    }

    /**
     * Builds the grid: row 0 holds the provider label with the notes box beside it, spanning two
     * rows; row 1 the client-information box; row 2 the sessions table, the only row that grows
     * vertically; row 3 show/hide buttons and total; row 4 the date-header spinners; row 5 the
     * session-detail options; row 6 the action buttons.
     */
    private void _initGUI() {
		this.setLayout(new GridBagLayout());

		this._wProviderInfo = new JLabel();
		this._wProviderInfo.setText("Provider information");
		final GridBagConstraints gridBagConstraints_5 = new GridBagConstraints();
		gridBagConstraints_5.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_5.anchor = GridBagConstraints.WEST;
		gridBagConstraints_5.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_5.gridx = 0;
		gridBagConstraints_5.gridy = 0;
		add(this._wProviderInfo, gridBagConstraints_5);

		final JPanel groupBox1 = new JPanel();
		groupBox1.setBorder(new TitledBorder(null, "Notes:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		groupBox1.setLayout(new GridBagLayout());
		final GridBagConstraints gridBagConstraints_7 = new GridBagConstraints();
		// The notes box spans rows 0 and 1 in column 1, so it sits beside both the provider label
		// and the client-information box.
		gridBagConstraints_7.fill = GridBagConstraints.BOTH;
		gridBagConstraints_7.weightx = 1.0;
		gridBagConstraints_7.gridheight = 2;
		gridBagConstraints_7.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_7.gridy = 0;
		gridBagConstraints_7.gridx = 1;
		add(groupBox1, gridBagConstraints_7);

		final JScrollPane scroller = new JScrollPane();
		final GridBagConstraints gridBagConstraints_6 = new GridBagConstraints();
		gridBagConstraints_6.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_6.fill = GridBagConstraints.BOTH;
		gridBagConstraints_6.weighty = 1.0;
		gridBagConstraints_6.weightx = 1.0;
		gridBagConstraints_6.gridy = 0;
		gridBagConstraints_6.gridx = 0;
		groupBox1.add(scroller, gridBagConstraints_6);

		// Wraps at word boundaries, so long notes stay inside the box's width instead of scrolling
		// sideways.
		this._wNotes = new JTextArea();
		this._wNotes.setWrapStyleWord(true);
		this._wNotes.setLineWrap(true);
		scroller.setViewportView(_wNotes);

		// Client details form a two-column grid inside this box: captions in column 0 and values
		// in column 1, on rows 0 through 5.
		final JPanel groupBox6 = new JPanel();
		groupBox6.setBorder(new TitledBorder(null, "Client Information:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		groupBox6.setLayout(new GridBagLayout());
		final GridBagConstraints gridBagConstraints_26 = new GridBagConstraints();
		gridBagConstraints_26.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_26.gridy = 1;
		gridBagConstraints_26.gridx = 0;
		add(groupBox6, gridBagConstraints_26);

		final JLabel textLabel4_3 = new JLabel();
		textLabel4_3.setText("Date of Evaluation:");
		final GridBagConstraints gridBagConstraints_9 = new GridBagConstraints();
		gridBagConstraints_9.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_9.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_9.gridy = 3;
		gridBagConstraints_9.gridx = 0;
		groupBox6.add(textLabel4_3, gridBagConstraints_9);

		final JLabel textLabel4_2 = new JLabel();
		textLabel4_2.setText("Birthdate:");
		final GridBagConstraints gridBagConstraints_12 = new GridBagConstraints();
		gridBagConstraints_12.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_12.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_12.gridy = 1;
		gridBagConstraints_12.gridx = 0;
		groupBox6.add(textLabel4_2, gridBagConstraints_12);

		// The "textLabel5" text on the value labels is a placeholder that reloadData replaces.
		this._wClient = new JLabel();
		this._wClient.setText("textLabel5");
		final GridBagConstraints gridBagConstraints_13 = new GridBagConstraints();
		gridBagConstraints_13.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_13.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_13.gridy = 0;
		gridBagConstraints_13.gridx = 1;
		groupBox6.add(this._wClient, gridBagConstraints_13);

		this._wReferringPhysician = new JLabel();
		this._wReferringPhysician.setText("textLabel5");
		final GridBagConstraints gridBagConstraints_16 = new GridBagConstraints();
		gridBagConstraints_16.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_16.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_16.gridy = 2;
		gridBagConstraints_16.gridx = 1;
		groupBox6.add(this._wReferringPhysician, gridBagConstraints_16);

		final JLabel textLabel4_5 = new JLabel();
		textLabel4_5.setText("Prognosis:");
		final GridBagConstraints gridBagConstraints_17 = new GridBagConstraints();
		gridBagConstraints_17.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_17.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_17.gridy = 5;
		gridBagConstraints_17.gridx = 0;
		groupBox6.add(textLabel4_5, gridBagConstraints_17);

		this._wPrognosis = new JLabel();
		this._wPrognosis.setText("textLabel5");
		final GridBagConstraints gridBagConstraints_19 = new GridBagConstraints();
		gridBagConstraints_19.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_19.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_19.gridy = 5;
		gridBagConstraints_19.gridx = 1;
		groupBox6.add(this._wPrognosis, gridBagConstraints_19);

		final JLabel textLabel4_2_2 = new JLabel();
		textLabel4_2_2.setText("Referring Physician:");
		final GridBagConstraints gridBagConstraints_20 = new GridBagConstraints();
		gridBagConstraints_20.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_20.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_20.gridy = 2;
		gridBagConstraints_20.gridx = 0;
		groupBox6.add(textLabel4_2_2, gridBagConstraints_20);

		this._wEvalDate = new JLabel();
		this._wEvalDate.setText("textLabel5");
		final GridBagConstraints gridBagConstraints_21 = new GridBagConstraints();
		gridBagConstraints_21.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_21.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_21.gridy = 3;
		gridBagConstraints_21.gridx = 1;
		groupBox6.add(this._wEvalDate, gridBagConstraints_21);

		final JLabel textLabel4_4 = new JLabel();
		textLabel4_4.setText("First Day of Therapy:");
		final GridBagConstraints gridBagConstraints_22 = new GridBagConstraints();
		gridBagConstraints_22.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_22.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_22.gridy = 4;
		gridBagConstraints_22.gridx = 0;
		groupBox6.add(textLabel4_4, gridBagConstraints_22);

		this._wBirthdate = new JLabel();
		this._wBirthdate.setText("textLabel5");
		final GridBagConstraints gridBagConstraints_23 = new GridBagConstraints();
		gridBagConstraints_23.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_23.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_23.gridy = 1;
		gridBagConstraints_23.gridx = 1;
		groupBox6.add(this._wBirthdate, gridBagConstraints_23);

		this._wFirstDay = new JLabel();
		this._wFirstDay.setText("textLabel5");
		final GridBagConstraints gridBagConstraints_24 = new GridBagConstraints();
		gridBagConstraints_24.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_24.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_24.gridy = 4;
		gridBagConstraints_24.gridx = 1;
		groupBox6.add(this._wFirstDay, gridBagConstraints_24);

		final JLabel textLabel4 = new JLabel();
		textLabel4.setText("Client:");
		final GridBagConstraints gridBagConstraints_25 = new GridBagConstraints();
		gridBagConstraints_25.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_25.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_25.gridy = 0;
		gridBagConstraints_25.gridx = 0;
		groupBox6.add(textLabel4, gridBagConstraints_25);

		// The sessions table spans both columns and takes all extra height and width, so it
		// absorbs window resizing.
		final JScrollPane frmSessions = new JScrollPane();
		final GridBagConstraints gridBagConstraints_31 = new GridBagConstraints();
		gridBagConstraints_31.weighty = 1.0;
		gridBagConstraints_31.fill = GridBagConstraints.BOTH;
		gridBagConstraints_31.weightx = 1.0;
		gridBagConstraints_31.gridwidth = 2;
		gridBagConstraints_31.insets = new Insets(3, 3, 0, 3);
		gridBagConstraints_31.gridy = 2;
		gridBagConstraints_31.gridx = 0;
		add(frmSessions, gridBagConstraints_31);

		this._wSessions = new JTable();

		frmSessions.setViewportView(_wSessions);

		final JPanel layout3 = new JPanel();
		layout3.setLayout(new GridBagLayout());
		layout3.setOpaque(false);
		final GridBagConstraints gridBagConstraints_34 = new GridBagConstraints();
		gridBagConstraints_34.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_34.anchor = GridBagConstraints.WEST;
		gridBagConstraints_34.weightx = 1.0;
		gridBagConstraints_34.gridwidth = 2;
		gridBagConstraints_34.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints_34.gridy = 3;
		gridBagConstraints_34.gridx = 0;
		add(layout3, gridBagConstraints_34);

		// Show Selected and Hide Selected only set or clear the include flag on the rows the user
		// has selected.
		final JButton showSelectedButton = new JButton();
		showSelectedButton.setToolTipText("Include the selected sessions in the services summary report.");
		showSelectedButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				ServicesSummary.this._showSelected();
			}
		});
		showSelectedButton.setText("Show Selected");
		final GridBagConstraints gridBagConstraints_41 = new GridBagConstraints();
		gridBagConstraints_41.insets = new Insets(0, 3, 6, 0);
		gridBagConstraints_41.gridy = 0;
		gridBagConstraints_41.gridx = 0;
		layout3.add(showSelectedButton, gridBagConstraints_41);

		final JButton hideSelectedButton = new JButton();
		hideSelectedButton.setToolTipText("Do not include the selected sessions in the services summary report.");
		hideSelectedButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				ServicesSummary.this._hideSelected();
			}
		});
		hideSelectedButton.setText("Hide Selected");
		final GridBagConstraints gridBagConstraints_42 = new GridBagConstraints();
		gridBagConstraints_42.insets = new Insets(0, 0, 6, 3);
		gridBagConstraints_42.gridy = 0;
		gridBagConstraints_42.gridx = 1;
		layout3.add(hideSelectedButton, gridBagConstraints_42);

		// Total caption takes the row's extra width and is anchored east, so the caption and total
		// sit at the right edge.
		final JLabel textLabel1_2 = new JLabel();
		textLabel1_2.setText("Total:");
		final GridBagConstraints gridBagConstraints_32 = new GridBagConstraints();
		gridBagConstraints_32.weightx = 1.0;
		gridBagConstraints_32.anchor = GridBagConstraints.EAST;
		gridBagConstraints_32.insets = new Insets(6, 3, 3, 3);
		gridBagConstraints_32.gridy = 0;
		gridBagConstraints_32.gridx = 2;
		layout3.add(textLabel1_2, gridBagConstraints_32);

		this._wTotal = new JLabel();
		this._wTotal.setText("0.00");
		final GridBagConstraints gridBagConstraints_33 = new GridBagConstraints();
		gridBagConstraints_33.insets = new Insets(6, 3, 3, 6);
		gridBagConstraints_33.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_33.gridy = 0;
		gridBagConstraints_33.gridx = 3;
		layout3.add(_wTotal, gridBagConstraints_33);

        final JPanel layout8 = new JPanel();
		layout8.setLayout(new GridBagLayout());
		layout8.setOpaque(false);
		final GridBagConstraints gridBagConstraints_30 = new GridBagConstraints();
		gridBagConstraints_30.gridwidth = 2;
		gridBagConstraints_30.anchor = GridBagConstraints.WEST;
		gridBagConstraints_30.weightx = 1.0;
		gridBagConstraints_30.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints_30.gridy = 4;
		gridBagConstraints_30.gridx = 0;
		add(layout8, gridBagConstraints_30);

        // Alt+D moves focus to the start-date spinner because this label is set as that spinner's
        // label.
        final JLabel datesFromLabel = new JLabel();
        datesFromLabel.setDisplayedMnemonic(KeyEvent.VK_D);
        datesFromLabel.setText("Print date header as:");

		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 1;
		layout8.add(datesFromLabel, gridBagConstraints);

		this._wStartDate = new JSpinner();
		// Date models are installed here; the date-format editors are set later in the
		// constructor.
		this._wStartDate.setModel(new SpinnerDateModel());
        datesFromLabel.setLabelFor(_wStartDate);

		final GridBagConstraints gridBagConstraints_27 = new GridBagConstraints();
		gridBagConstraints_27.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_27.gridy = 0;
		gridBagConstraints_27.gridx = 2;
		layout8.add(_wStartDate, gridBagConstraints_27);

		final JLabel textLabel2 = new JLabel();
		textLabel2.setDisplayedMnemonic(KeyEvent.VK_T);
		textLabel2.setText("to");
		final GridBagConstraints gridBagConstraints_28 = new GridBagConstraints();
		gridBagConstraints_28.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_28.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_28.gridy = 0;
		gridBagConstraints_28.gridx = 3;
		layout8.add(textLabel2, gridBagConstraints_28);

		this._wEndDate = new JSpinner();
		this._wEndDate.setModel(new SpinnerDateModel());
		final GridBagConstraints gridBagConstraints_29 = new GridBagConstraints();
		gridBagConstraints_29.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_29.anchor = GridBagConstraints.WEST;
		gridBagConstraints_29.gridy = 0;
		gridBagConstraints_29.gridx = 4;
		layout8.add(_wEndDate, gridBagConstraints_29);

        final JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		final GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();
		gridBagConstraints_1.anchor = GridBagConstraints.WEST;
		gridBagConstraints_1.gridwidth = 2;
		gridBagConstraints_1.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints_1.gridy = 5;
		gridBagConstraints_1.gridx = 0;
		add(panel, gridBagConstraints_1);

        // Session-detail options sit beside this checkbox; getIncludeSessions reads the checkbox
        // first and returns -1 while it is off.
        this._wIncludeSessions = new JCheckBox();
        _wIncludeSessions.setMnemonic(KeyEvent.VK_I);
		_wIncludeSessions.setText("Include sessions:");
		final GridBagConstraints gridBagConstraints_3 = new GridBagConstraints();
		gridBagConstraints_3.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_3.gridy = 0;
		gridBagConstraints_3.gridx = 0;
		panel.add(_wIncludeSessions, gridBagConstraints_3);

		this._wSessionSummary = new JRadioButton();
		this._wSessionSummary.setMnemonic(KeyEvent.VK_S);
        _bgSession.add(_wSessionSummary);
		this._wSessionSummary.setText("Summary");
		final GridBagConstraints gridBagConstraints_4 = new GridBagConstraints();
		gridBagConstraints_4.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_4.gridy = 0;
		gridBagConstraints_4.gridx = 1;
		panel.add(this._wSessionSummary, gridBagConstraints_4);

		this._wSessionAbbreviated = new JRadioButton();
		this._wSessionAbbreviated.setMnemonic(KeyEvent.VK_A);
        // Abbreviated starts selected, so getIncludeSessions gives 1 by default once the checkbox
        // is on.
        this._wSessionAbbreviated.setSelected(true);
        _bgSession.add(_wSessionAbbreviated);
		this._wSessionAbbreviated.setText("Abbreviated");
		final GridBagConstraints gridBagConstraints_40 = new GridBagConstraints();
		gridBagConstraints_40.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_40.gridy = 0;
		gridBagConstraints_40.gridx = 2;
		panel.add(this._wSessionAbbreviated, gridBagConstraints_40);

		this._wSessionFull = new JRadioButton();
		this._wSessionFull.setMnemonic(KeyEvent.VK_F);
        _bgSession.add(_wSessionFull);
		this._wSessionFull.setText("Full");
		final GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();
		gridBagConstraints_2.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_2.gridy = 0;
		gridBagConstraints_2.gridx = 3;
		panel.add(this._wSessionFull, gridBagConstraints_2);

		final JPanel layout4 = new JPanel();
		layout4.setLayout(new GridBagLayout());
		layout4.setOpaque(false);
		final GridBagConstraints gridBagConstraints_39 = new GridBagConstraints();
		gridBagConstraints_39.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_39.weightx = 1.0;
		gridBagConstraints_39.gridwidth = 2;
		gridBagConstraints_39.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints_39.gridy = 6;
		gridBagConstraints_39.gridx = 0;
		add(layout4, gridBagConstraints_39);

		// Empty spacer with extra width that pushes the action buttons to the right.
		final JPanel spacer = new JPanel();
		spacer.setLayout(new GridBagLayout());

		final GridBagConstraints gridBagConstraints_35 = new GridBagConstraints();
		gridBagConstraints_35.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_35.weightx = 1.0;
		gridBagConstraints_35.gridy = 0;
		gridBagConstraints_35.gridx = 0;
		layout4.add(spacer, gridBagConstraints_35);

		// Create Report saves the edited entries to the sessions before exporting, so using it
		// writes edits even if the user later picks Don't Save when closing.
		final JButton btnExport = new JButton();
		btnExport.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				ServicesSummary.this._createReport();
			}
		});
		btnExport.setMnemonic('r');
		btnExport.setText("Create Report...");
		final GridBagConstraints gridBagConstraints_36 = new GridBagConstraints();
		gridBagConstraints_36.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_36.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_36.gridy = 0;
		gridBagConstraints_36.gridx = 1;
		layout4.add(btnExport, gridBagConstraints_36);

		// Close goes through CMWindow.close rather than disposing the panel directly.
		final JButton btnClose = new JButton();
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				CMWindow.close(ServicesSummary.this, false);
			}
		});
		btnClose.setText("Close");
		final GridBagConstraints gridBagConstraints_37 = new GridBagConstraints();
		gridBagConstraints_37.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_37.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_37.gridy = 0;
		gridBagConstraints_37.gridx = 2;
		layout4.add(btnClose, gridBagConstraints_37);

		final JButton btnEditCPTCodes = new JButton();
		btnEditCPTCodes.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				ServicesSummary.this._editCPTCodes();
			}
		});
		btnEditCPTCodes.setMnemonic('c');
		btnEditCPTCodes.setText("Edit CPT Code List...");
		final GridBagConstraints gridBagConstraints_38 = new GridBagConstraints();
		gridBagConstraints_38.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints_38.anchor = GridBagConstraints.EAST;
		gridBagConstraints_38.weightx = 1.0;
		gridBagConstraints_38.gridy = 0;
		gridBagConstraints_38.gridx = 3;
		layout4.add(btnEditCPTCodes, gridBagConstraints_38);
	}

    /**
     * Column classes cached by getColumnClass; static, so one load serves every ServicesSummary.
     */
    static Class booleanClass;
    static Class simpleDateClass;
    static Class quickFillItemClass;
    static Class doubleClass;

    /**
     * Looks a class up by name and turns a ClassNotFoundException into a NoClassDefFoundError that
     * keeps the original exception as its cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Table cell renderer that passes each value through a Format before showing it,
     * right-aligned.
     */
    private static class _FormattedRenderer extends DefaultTableCellRenderer {
        private Format _fmt;

        _FormattedRenderer(Format nf) {
            _fmt = nf;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean sel,
                                                       boolean focus, int row, int column) {
            // The formatted string, not the raw number, goes to the default renderer, so the label
            // text is already formatted; for example a charge of 75.0 shows through the currency
            // format.
            JLabel l = (JLabel)super.getTableCellRendererComponent(table, _fmt.format(value),
                                                                   sel, focus, row, column);

            l.setHorizontalAlignment(SwingConstants.RIGHT);

            return l;
        }
    }
}
