/*
 * Shows a graph's raw data in a scrolling JTable and can export it as a CSV file. The constructor
 * builds the widgets, then attaches the given TableModel to the table. Saving asks for a file
 * through UIUtils and writes it with _saveCSV: a header row of column names, then one line per
 * table row, with each cell formatted by _csvify. The file is opened externally only if writing
 * succeeded.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.ErrorMessages;
import com.taltevex.clientmanager.ui.SimpleFileFilter;
import com.taltevex.clientmanager.ui.UIUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Displays a graph's raw data in a table.
 */
class GraphRawDataView extends JPanel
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
		return _title;
	}

	/**
	 * @see CMWindow.Contents#getInitialSize
	 */
	public Dimension getInitialSize()
	{
		return new Dimension(900, 700);
	}

	//
	// Public API
	//

	public GraphRawDataView(String title, TableModel rawData,
		File defaultSaveDir)
	{
		// _initGUI creates _wRawData, so it must run before setModel below.
		_initGUI();
		_title = title;
		_rawData = rawData;
		_defaultSaveDir = defaultSaveDir;
		_wRawData.setModel(_rawData);
	}

	//
	// Internal API
	//

	private void _saveRawData()
	{
		// The dialog starts in the given directory with the window title as the suggested name and
		// offers only the csv filter; a null result means the user cancelled.
		File f = UIUtils.showSaveDialog(this, "Save Raw Data",
			_defaultSaveDir, _title, new SimpleFileFilter[] {
				new SimpleFileFilter("csv",
					"Comma-Separated Values File")
			});
		if (f == null) return;

		if (_saveCSV(f)) {
			try {
				// A failure to launch an external viewer is ignored because the CSV has already
				// been written.
				UIUtils.openExternalFile(f);
			} catch (IOException ioe) {}
		}
	}

	private boolean _saveCSV(File f)
	{
		BufferedWriter fd = null;

		try {
			fd = new BufferedWriter(new FileWriter(f));

			int i;
			for (i = 0; i < _rawData.getColumnCount(); i++)
			{
				// Column names also go through _csvify, so header strings come out quoted like any
				// other text.
				String col = _csvify(_rawData.getColumnName(i));
				if (i > 0) fd.write(",");
				fd.write(col);
			}
			fd.write("\n");

			for (i = 0; i < _rawData.getRowCount(); i++) {
				for (int j = 0; j < _rawData.getColumnCount(); j++)
				{
					// Commas go only between cells, so three columns give a,b,c with no trailing
					// comma, and each line ends with a single newline character.
					if (j > 0) fd.write(",");
					fd.write(_csvify(_rawData.
						getValueAt(i, j)));
				}
				fd.write("\n");
			}

			fd.flush();
			fd.close();
			// Clearing fd after a successful close stops the finally block from closing it again.
			// After an exception fd is still set, and finally closes it, ignoring any error from
			// that close.
			fd = null;
		} catch (IOException ioe) {
			ErrorMessages.showCouldntSaveRawData(ioe);
			// The error is shown to the user here, so callers only check the boolean.
			return false;
		} finally {
			try {
				if (fd != null) fd.close();
			} catch (IOException dummy) {
			}
		}

		return true;
	}

	private String _csvify(Object o)
	{
		// Null becomes an empty field and numbers are written unquoted. Anything else is quoted,
		// with inner quotes doubled and newlines turned into spaces: He said "no", a newline, then
		// ok becomes "He said ""no"" ok".
		if (o == null)
			return "";
		else if (o instanceof Number)
			return o.toString();
		else {
			String val = o.toString();
			return ""
				+ "\""
				+ val.replaceAll("\"", "\"\"").replaceAll("\n", " ")
				+ "\"";
		}
	}

	private void _initGUI()
	{
		JScrollPane scroller = new JScrollPane();

		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				CMWindow.close(GraphRawDataView.this, false);
			}
		});

		JButton btnSave = new JButton("Save as CSV...");
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				_saveRawData();
			}
		});
		btnSave.setMnemonic(KeyEvent.VK_S);

		GridBagLayout buttonLayout = new GridBagLayout();
		JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(buttonLayout);
		GridBagLayout mainLayout = new GridBagLayout();
		setLayout(mainLayout);

		buttonPanel.add(btnSave, new GridBagConstraints(
			0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3),
			0, 0));
		buttonPanel.add(btnClose, new GridBagConstraints(
			1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3),
			0, 0));

		add(buttonPanel, new GridBagConstraints(
			0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(3, 3, 3, 3),
			0, 0));

		// The scroller in row 0 has all the weight, so it takes every extra pixel, while the
		// button strip in row 1 keeps its natural height.
		add(scroller, new GridBagConstraints(
			0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(3, 3, 3, 3),
			0, 0));

		_wRawData = new JTable();
		scroller.setViewportView(_wRawData);
	}

	//
	// Private member variables
	//

	private JTable _wRawData;
	private String _title;
	private TableModel _rawData;
	private File _defaultSaveDir;
}
