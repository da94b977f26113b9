/*
 * Lists the graphs saved in the preferences for one client and opens windows to create, edit, view
 * or tabulate them. The constructor builds the widgets first, then takes the shared saved-graph
 * list from ClientManager's preferences and puts that list's per-client model on the JList. Each
 * button, or a double-click, calls a private action. The action reads the current selection
 * through _getSelected, builds what it needs from the selected GraphState and opens it in a new
 * CMWindow through raiseOrShow. Removal changes the same shared list and then saves all
 * preferences.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.graph.GraphBuilder;
import com.taltevex.clientmanager.graph.GraphState;
import com.taltevex.clientmanager.graph.GraphStateList;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.ErrorMessages;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.table.TableModel;

/**
 * Displays a client's graphs.
 */
public class GraphList extends JPanel
	implements CMWindow.Contents
{
	//
	// CMWindow.Contents
	//

	/**
	 * @see CMWindow.Contents#getWidget
	 */
	public JComponent getWidget()
	{
		return this;
	}

	/**
	 * @see CMWindow.Contents#getTitle
	 */
	public String getTitle()
	{
		return "Graphs for " + _client.toString();
	}

	/**
	 * @see CMWindow.Contents#getInitialSize
	 */
	public Dimension getInitialSize()
	{
		return new Dimension(525, 400);
	}

	//
	// Public API.
	//

	public GraphList(Client c)
	{
		// _initGUI must run first because it creates _graphList, which the last line of the
		// constructor uses to install the model.
		_initGUI();
		_client = c;
		// This is the GraphStateList held by the global preferences, so a removal made here
		// changes what ClientManager.getPrefs().save() writes out.
		_graphStates = ClientManager.getPrefs().getSavedGraphs();
		// The model is asked for this client only, so the JList shows what listModel exposes for
		// _client, not the whole saved list.
		_graphModel = _graphStates.listModel(_client);
		_graphList.setModel(_graphModel);
	}

	//
	// Internal API
	//

	private void _createGraph()
	{
		// Creating a graph builds a GraphBuilderWin from the client alone; _showGraphOptions
		// passes the selected GraphState as well.
		CMWindow.raiseOrShow(this,
			new CMWindow(new GraphBuilderWin(_client)));
	}

	private void _showGraphViewer()
	{
		// A null result means no row is selected and the user has already been warned, so the
		// action just stops.
		GraphState gs = _getSelected();
		if (gs == null) return;

		try {
			// Any exception from building the graph, the viewer or its window is caught below and
			// reported as a graph-display failure, so it does not reach the button handler.
			GraphBuilder b = gs.makeGraphBuilder(_client);
			// The title joins client name and graph title; for example, client name "c1" and graph
			// title "Scores" give "c1: Scores". The client's storage directory for the graph's
			// game becomes the default folder for saving.
			GraphViewer v = new GraphViewer(_client.getName()
				+ ": " + gs.getTitle(), b.makeGraph(),
				_client.getStorageDir(gs.getGame()));
			CMWindow.raiseOrShow(this,
				new CMWindow(v));
		} catch (Exception e) {
			ErrorMessages.showCouldntShowGraph(e);
		}
	}

	private void _showRawData()
	{
		GraphState gs = _getSelected();
		if (gs == null) return;

		try {
			// Only GraphBuilder.ValidationException is handled here; any other exception from
			// these calls goes on to the caller.
			GraphBuilder b = gs.makeGraphBuilder(_client);
			TableModel rawData = b.makeRawData();

			// A builder may return no table; a null is treated as a normal outcome and reported in
			// a dialog, and no window is opened.
			if (rawData == null) {
				JOptionPane.showMessageDialog(
					getTopLevelAncestor(),
					"This graph does not have "
					+ "any raw data available.",
					"No Raw Data Avaliable",
					JOptionPane.ERROR_MESSAGE);
				return;
			}

			GraphRawDataView v = new GraphRawDataView(
				_client.getName() + ": " + gs.getTitle(),
				rawData,
				_client.getStorageDir(gs.getGame()));

			CMWindow.raiseOrShow(this, new CMWindow(v));
		} catch (GraphBuilder.ValidationException e) {
			ErrorMessages.showCouldntShowRawData(e);
		}
	}

	private void _showGraphOptions()
	{
		GraphState gs = _getSelected();
		if (gs == null) return;

		// The two-argument constructor gets the selected GraphState, unlike the one-argument form
		// that _createGraph uses.
		GraphBuilderWin gbw = new GraphBuilderWin(
			_client, gs);
		CMWindow.raiseOrShow(this, new CMWindow(gbw));
	}

	private void _removeGraph()
	{
		// The selection is checked here instead of through _getSelected because this warning has
		// its own title.
		if (_graphList.getSelectedIndex() == -1) {
			JOptionPane.showMessageDialog(this,
				"Please select a graph from the list.",
				"No Graph to Remove",
				JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The element is fetched by index from _graphModel, the same model installed on the JList
		// in the constructor.
		GraphState gs = (GraphState)_graphModel.getElementAt(
			_graphList.getSelectedIndex());

		// Any answer other than Yes, including closing the dialog, cancels the removal.
		if (JOptionPane.showConfirmDialog(this,
			"Are you sure you want to remove the '"
			+ gs.getTitle() + "' graph?\n\n"
			+ "This operation cannot be undone!",
			"Remove graph", JOptionPane.YES_NO_OPTION,
			JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			return;

		// The graph is removed from the shared list before the preferences are saved. A save
		// failure is only reported, so the in-memory removal stays even if it was never written.
		_graphStates.remove(gs);
		try {
			ClientManager.getPrefs().save();
		} catch (Exception e) {
			ErrorMessages.showCouldntSaveSettings(e);
		}
	}

	private GraphState _getSelected()
	{
		if (_graphList.getSelectedIndex() == -1) {
			JOptionPane.showMessageDialog(this,
				"Please select a graph from the list.",
				"No Graph to View",
				JOptionPane.WARNING_MESSAGE);
			return null;
		}

		return (GraphState)_graphList.getSelectedValue();
	}

	private void _initGUI()
	{
		GridBagConstraints gridBagConstraints;

		// Row 0 holds the list, spanning all seven columns and taking all spare space. Row 1 holds
		// buttons and spacers in columns 0 to 6, and row 2 holds Close in column 6, under Remove.
		setLayout(new GridBagLayout());
		JScrollPane scrollPane = new JScrollPane();
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 7;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(scrollPane, gridBagConstraints);

		_graphList = new JList<GraphState>();
		_graphList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt)
			{
				// Only double-clicks act. locationToIndex maps the point to the nearest row, so a
				// double-click below the last entry selects that entry. On an empty list it
				// returns -1, nothing is selected, and _getSelected then shows its warning.
				if (evt.getClickCount() == 2) {
					int index = _graphList.locationToIndex(
						evt.getPoint());
					_graphList.setSelectedIndex(index);
					_showGraphOptions();
				}
			}
		});
		scrollPane.setViewportView(_graphList);

		JButton newButton = new JButton();
		newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				_createGraph();
			}
		});
		newButton.setText("New...");
		newButton.setMnemonic('n');
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(newButton, gridBagConstraints);

		JButton editButton = new JButton();
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				_showGraphOptions();
			}
		});
		editButton.setText("Edit...");
		editButton.setMnemonic('e');
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridx = 1;
		add(editButton, gridBagConstraints);

		// The spacer panels in columns 2 and 5 are the only row-1 cells with weightx. They split
		// any extra width, which groups New/Edit, View/Data Table and Remove.
		JPanel spacerPanel = new JPanel();
		spacerPanel.setLayout(new GridBagLayout());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridx = 2;
		add(spacerPanel, gridBagConstraints);

		JButton viewButton = new JButton();
		viewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				_showGraphViewer();
			}
		});
		viewButton.setText("View...");
		viewButton.setMnemonic('v');
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridx = 3;
		add(viewButton, gridBagConstraints);

		JButton dataTableButton = new JButton();
		dataTableButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				_showRawData();
			}
		});
		dataTableButton.setText("Data Table...");
		dataTableButton.setMnemonic('d');
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridx = 4;
		add(dataTableButton, gridBagConstraints);

		JPanel rightSpacerPanel = new JPanel();
		rightSpacerPanel.setLayout(new GridBagLayout());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridx = 5;
		add(rightSpacerPanel, gridBagConstraints);

		JButton removeButton = new JButton();
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				_removeGraph();
			}
		});
		removeButton.setText("Remove");
		removeButton.setMnemonic('r');
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridx = 6;
		add(removeButton, gridBagConstraints);

		JButton closeButton = new JButton();
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				CMWindow.close(GraphList.this, false);
			}
		});
		closeButton.setText("Close");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridx = 6;
		add(closeButton, gridBagConstraints);
	}

	//
	// Private member variables
	//

	private JList _graphList;
	/**
	 * Set once in the constructor and used for the title, the graph builders and the storage
	 * directories.
	 */
	private Client _client;
	private GraphStateList _graphStates;
	/**
	 * The per-client model from _graphStates, shared by the JList and by the index lookup in
	 * _removeGraph.
	 */
	private ListModel _graphModel;
}
