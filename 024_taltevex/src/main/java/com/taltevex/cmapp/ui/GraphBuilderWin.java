/*
 * Provides the panel where a user sets up one saved graph for a client: a title, a game and
 * subgame picked from the client's stats, an optional date range, and a game-specific editor
 * embedded below them. Picking a combo entry asks that game for a GraphBuilder, and _switchBuilder
 * makes that builder's GraphState and editor current. _oldState holds the entry already stored in
 * the preferences' saved-graph list. CMWindow drives the panel through getWidget, hasUnsavedData,
 * reloadData and save. Show Graph and Data Table both save first and stop if the save fails.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.SaveFailedException;
import com.taltevex.clientmanager.graph.GraphBuilder;
import com.taltevex.clientmanager.graph.GraphState;
import com.taltevex.clientmanager.graph.GraphStateList;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.ClientStats;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.ErrorMessages;
import com.taltevex.clientmanager.ui.UIUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;

public class GraphBuilderWin extends JPanel implements CMWindow.Contents, CMWindow.Savable {
	private JPanel frmGraphBuilder;
	private JRadioButton wShowAllData;
	private JSpinner wEndDate;
	private JSpinner wStartDate;
	private JRadioButton wShowSomeData;
	private JButton btnClose;
	private JButton btnRawData;
	private JButton btnShowGraph;
	private JTextField wTitle;
	private JComboBox<Object> wGameSubgame;

	private Client _client;
	private GraphBuilder _builder;
	/**
	 * Editor made by the current builder; it is null exactly when _builder is null, since
	 * _switchBuilder sets both together.
	 */
	private CMWindow.Savable _editor;
	/**
	 * The state given when reopening a saved graph, and after each save the state that was added
	 * to the saved list; null for a graph never saved.
	 */
	private GraphState _oldState;
	/**
	 * The current builder's state, replaced on every combo change; save writes the form fields
	 * into it.
	 */
	private GraphState _state;
	private DefaultComboBoxModel<Object> _gameList;

	public GraphBuilderWin(Client client) {
		String dateFmt = ClientManager.getPrefs().getDateFormat();
		
		_initGUI();

		_client = client;
		_builder = null;
		_oldState = null;
		_state = null;

		// _client must be set first: the list comes from this client's stats, and the combo
		// listener builds a GraphBuilder for it.
		_setupGameList();
		UIUtils.enabledBuddy(wShowSomeData, wStartDate, true);
		UIUtils.enabledBuddy(wShowSomeData, wEndDate, false);
		// Both spinners show dates in the format chosen in the preferences.
		wStartDate.setEditor(new JSpinner.DateEditor(wStartDate, dateFmt));
		wEndDate.setEditor(new JSpinner.DateEditor(wEndDate, dateFmt));
	}

	/**
	 * Fills the combo with one GameStats entry per game in the client's stats, then selects the
	 * first and builds its builder.
	 */
	private void _setupGameList() {
		final ClientStats cs = new ClientStats(_client);
		Iterator i = cs.getGames().iterator();

		_gameList = new DefaultComboBoxModel<Object>();
		while (i.hasNext()) {
			ClientStats.GameStats gs = (ClientStats.GameStats) i.next();
			_gameList.addElement(gs);
		}

		// The listener ignores the event's state change, so every item event, deselection
		// included, rebuilds the builder from whatever is selected at that moment.
		wGameSubgame.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				_comboWasUpdated();
			}
		});
		wGameSubgame.setModel(_gameList);
		// On an empty model, getElementAt(0) yields null, so nothing is selected and the call
		// below leaves the panel with no builder.
		wGameSubgame.setSelectedItem(_gameList.getElementAt(0));
		_comboWasUpdated();	// build the editor for the initial selection
	}

	/**
	 * The combo still starts on its first entry; the stored state only takes effect when
	 * reloadData runs.
	 */
	public GraphBuilderWin(Client client, GraphState state) {
		this(client);

		_oldState = state;
	}

	// CMWindow Contents Interface
	public JComponent getWidget() {
		return this;
	}

	public String getTitle() {
		return "Graph Builder: " + wTitle.getText();
	}

	public Dimension getInitialSize() {
		return new Dimension(700, 650);
	}

	// CMWindow Savable Interface
	public boolean hasUnsavedData() {
		if (_state == null) return false;

		if (!_state.getTitle().equals(wTitle.getText())) {
			CMLogger.logDebug("title not saved");
			return true;
		}
		if (wShowAllData.isSelected() && _state.isDateConstrained()) {
			CMLogger.logDebug("date-constrained not saved");
			return true;
		}
		if (wShowSomeData.isSelected() && !_state.isDateConstrained()) {
			CMLogger.logDebug("date-constrained not saved");
			return true;
		}
		// Dates are compared by millisecond value, so a change only in time of day also counts.
		if (_state.isDateConstrained() &&
				((_state.getStartDate().getTime() != ((Date)wStartDate.getValue()).getTime()) ||
				(_state.getEndDate().getTime() != ((Date)wEndDate.getValue()).getTime())
		)) {
			CMLogger.logDebug("date range not saved");
			return true;
		}
		// This is a reference comparison: a state that is not the very object last saved or loaded
		// counts as changed, whatever it holds.
		if (_state != _oldState) {
			CMLogger.logDebug("state is different");
			return true;
		}
		// _editor is non-null here because a non-null _state means _switchBuilder also made an
		// editor.
		if (_editor.hasUnsavedData()) {
			CMLogger.logDebug("editor has unsaved data");
			return true;
		}

		return false;
	}

	public void reloadData() {
		// For a saved graph the form is filled from _oldState; otherwise it is reset to an empty
		// title, today's dates, all data and the first game.
		if (_oldState != null) {
			wTitle.setText(_oldState.getTitle());
			if (_oldState.isDateConstrained()) {
				wShowSomeData.setSelected(true);
				wStartDate.getModel().setValue(_oldState.getStartDate());
				wEndDate.getModel().setValue(_oldState.getEndDate());
			} else {
				wShowAllData.setSelected(true);
				// Unconstrained graphs also reset both spinners to now, so dates from an earlier
				// graph do not linger.
				wStartDate.getModel().setValue(new Date());
				wEndDate.getModel().setValue(new Date());				
			}

			// Selecting fires the combo listener, which builds a fresh builder; the next line runs
			// afterwards and replaces it with the saved state's own builder. A game no longer
			// listed gives null, which clears the selection.
			wGameSubgame.setSelectedItem(_findGameEntry(_oldState));
			_switchBuilder(_oldState.makeGraphBuilder(_client));
		} else {
			wTitle.setText("");
			wStartDate.getModel().setValue(new Date());
			wEndDate.getModel().setValue(new Date());
			wShowAllData.setSelected(true);

			// setSelectedIndex(0) throws on an empty combo, hence the size check. The explicit
			// call below rebuilds even when the first entry was already selected and so no event
			// fired.
			if (_gameList.getSize() > 0) wGameSubgame.setSelectedIndex(0);
			_comboWasUpdated();
		}
	}

	public void save() throws SaveFailedException {
		final GraphStateList gsl = ClientManager.getPrefs().getSavedGraphs();
		// The old entry is removed before the other checks, so a save that has no state still
		// drops it from the list; a missing title keeps it.
		if (_oldState != null && (_state == null || !wTitle.getText().equals(""))) gsl.remove(_oldState);

		if (_state == null) return;
		
		// The title is checked before anything is written into the state, so a rejected save
		// leaves it untouched. This message is the only notice the user gets.
		if (wTitle.getText().equals("")) {
			JOptionPane.showMessageDialog(this,
				"Please give your graph a title.", "Can't Save Graph", JOptionPane.ERROR_MESSAGE
			);
			throw new SaveFailedException("No graph title");		
		}
		_state.setTitle(wTitle.getText());		
		
		// Show-all clears the range; otherwise both spinner values are copied into the state as
		// they stand.
		if (wShowAllData.isSelected()) _state.dontConstrainDate();
		else {
			_state.setStartDate( (Date)wStartDate.getValue() );
			_state.setEndDate( (Date)wEndDate.getValue() );			
		}
		// The editor writes its part into the state before the state goes into the list.
		_editor.save();
		
		gsl.add(_state);
		// The next save removes this entry first, so repeated saves replace it instead of adding
		// copies.
		_oldState = _state;
		
		try {
			// If writing the preferences fails, the list and _oldState in memory already hold the
			// new state.
			ClientManager.getPrefs().save();
		} catch(Exception e) {
			ErrorMessages.showCouldntSaveSettings(e);
			throw new SaveFailedException(e);
		}
	}

	/**
	 * The save runs first and reports its own errors, so a failure just returns. Afterwards the
	 * graph shown matches a titled state in the saved list.
	 */
	private void _showGraph() {
		try { save(); } catch(SaveFailedException e) { return; }

		try {
			// The window title is "client name: graph title", and the view receives the storage
			// folder for the state's game.
			GraphViewer v = new GraphViewer(_client.getName() + ": " + _state.getTitle(), _builder.makeGraph(), _client.getStorageDir(_state.getGame()));
			CMWindow.raiseOrShow(this, new CMWindow(v));
		} catch(Exception e) {
			ErrorMessages.showCouldntShowGraph(e);
		}
	}

	/**
	 * makeRawData may return null, which is reported in a message box instead of opening a view.
	 * Only ValidationException is caught here, and other exceptions pass through.
	 */
	private void _showDataTable() {
		try { save(); } catch(SaveFailedException e) { return; }

		try {
			TableModel rawData = _builder.makeRawData();

			if (rawData == null) {
				JOptionPane.showMessageDialog(
					this.getTopLevelAncestor(),
					"This graph does not have any raw data available.", "No Raw Data Avaliable", JOptionPane.ERROR_MESSAGE
				);
				return;
			}

			GraphRawDataView v = new GraphRawDataView(_client.getName() + ": " + _state.getTitle(), rawData, _client.getStorageDir(_state.getGame()));
			CMWindow.raiseOrShow(this, new CMWindow(v));
		} catch(GraphBuilder.ValidationException e) {
			ErrorMessages.showCouldntShowRawData(e);
		}
	}

	/**
	 * Makes gb current: its state plus a newly made editor, loaded by reloadData and embedded in
	 * frmGraphBuilder. Null clears that area. Both action buttons follow whether a builder exists.
	 */
	private void _switchBuilder(GraphBuilder gb) {
		_builder = gb;

		if (_builder != null) {
			_state = _builder.getState();
			_editor = _builder.makeEditor();
			_editor.reloadData();

			UIUtils.embedWidget(frmGraphBuilder, _editor.getWidget());
		} else {
			_state = null;
			_editor = null;

			frmGraphBuilder.removeAll();
		}

		btnShowGraph.setEnabled(_builder != null);
		btnRawData.setEnabled(_builder != null);		

		// The panel's children changed after layout, so it is laid out and painted again.
		revalidate();
		repaint();
	}

	/**
	 * Every call asks the selected game for a new builder for its subgame, so the previous editor
	 * and its contents are replaced.
	 */
	private void _comboWasUpdated() {
		ClientStats.GameStats gs = (ClientStats.GameStats)wGameSubgame.getSelectedItem();

		if (gs != null) {
			GraphBuilder gb = gs.game().makeGraphBuilder(_client, gs.subgame());
			_switchBuilder(gb);
		} else {
			_switchBuilder(null);
		}
	}

	/**
	 * Builds a GameStats key from the state's game and subgame and finds a match by equals. It
	 * returns the list's own entry, not the key, so the combo selects an object from its model. It
	 * returns null when the state has no game or nothing matches.
	 */
	private Object _findGameEntry(GraphState gs) {
		if (gs.getGame() == null) return null;
		ClientStats.GameStats s = new ClientStats.GameStats(gs.getGame(), gs.getSubgame());

		for (int i = 0; i < _gameList.getSize(); i++) {
			if (_gameList.getElementAt(i).equals(s)) {
				return _gameList.getElementAt(i);
			}
		}

		return null;
	}

	/**
	 * Creates the widgets and places them in rows 0 to 5: title, game, the time box, the editor
	 * area and the buttons. Row 3 is empty and collapses. Only the editor area has vertical
	 * weight, so it takes all extra height.
	 */
	private void _initGUI() {
		frmGraphBuilder = new JPanel();

		wShowAllData = new JRadioButton("Show all collected data");
		wShowAllData.setSelected(true);
		wShowAllData.setMnemonic(KeyEvent.VK_A);

		wEndDate = new JSpinner();
		wEndDate.setModel(new SpinnerDateModel());
		wEndDate.setEnabled(false);

		JLabel textLabel7 = new JLabel("to");
		textLabel7.setDisplayedMnemonic(KeyEvent.VK_O);

		textLabel7.setLabelFor(wEndDate);

		wStartDate = new JSpinner();
		wStartDate.setModel(new SpinnerDateModel());
		wStartDate.setEnabled(false);

		wShowSomeData = new JRadioButton("Show data from");
		wShowSomeData.setMnemonic(KeyEvent.VK_F);

		GridBagLayout layout3 = new GridBagLayout();
		JPanel buttonGroup1 = new JPanel();
		buttonGroup1.setBorder(new TitledBorder(null, "Time Constraints:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		buttonGroup1.setLayout(layout3);

		btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				CMWindow.close(GraphBuilderWin.this, false);
			}
		});

		btnRawData = new JButton("Data Table...");
		btnRawData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				_showDataTable();
			}
		});
		btnRawData.setMnemonic(KeyEvent.VK_D);
		// Both action buttons start disabled; _switchBuilder enables them once a builder exists.
		btnRawData.setEnabled(false);

		btnShowGraph = new JButton("Show Graph...");
		btnShowGraph.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				_showGraph();
			}
		});
		btnShowGraph.setMnemonic(KeyEvent.VK_S);
		btnShowGraph.setEnabled(false);

		GridBagLayout layout1 = new GridBagLayout();
		JPanel layout2 = new JPanel();
		layout2.setOpaque(false);
		layout2.setLayout(layout1);

		wTitle = new JTextField();
		wTitle.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
			}

			// Each text change retitles the enclosing CMWindow. The null check covers the time
			// before the panel is placed in a window.
			public void insertUpdate(DocumentEvent e) {
				if (GraphBuilderWin.this.getTopLevelAncestor() != null) {
					((CMWindow)GraphBuilderWin.this.getTopLevelAncestor()).setTitle(getTitle());
				}
			}

			public void removeUpdate(DocumentEvent e) {
				insertUpdate(e);
			}
		});

		wGameSubgame = new JComboBox<Object>();

		JLabel textLabel2_2 = new JLabel("Use data from game:");
		textLabel2_2.setDisplayedMnemonic(KeyEvent.VK_G);

		JLabel textLabel3 = new JLabel("Graph Title:");
		textLabel3.setDisplayedMnemonic(KeyEvent.VK_T);

		textLabel3.setLabelFor(wTitle);
		textLabel2_2.setLabelFor(wGameSubgame);

		GridBagLayout layout = new GridBagLayout();
		this.setLayout(layout);

		// With wShowAllData preselected, the group keeps exactly one of the two choices on, and
		// hasUnsavedData and save rely on that.
		ButtonGroup dataBG = new ButtonGroup();
		dataBG.add(wShowSomeData);
		dataBG.add(wShowAllData);

		buttonGroup1.add(wShowSomeData, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		buttonGroup1.add(wStartDate, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		buttonGroup1.add(textLabel7, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		buttonGroup1.add(wEndDate, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		// The show-all button spans all four columns of the top row; the range row sits beneath
		// it.
		buttonGroup1.add(wShowAllData, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		layout2.add(btnShowGraph, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		layout2.add(btnRawData, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		layout2.add(btnClose, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 12, 3, 3), 0, 0));
		this.add(textLabel3, new GridBagConstraints(0, 0, 1, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		this.add(textLabel2_2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 20, 3), 0, 0));
		this.add(wGameSubgame, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 20, 3), 0, 0));
		this.add(wTitle, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		this.add(layout2, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		this.add(buttonGroup1, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		this.add(frmGraphBuilder, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
	}
}
