/*
 * Swing panel for choosing a tabular graph's horizontal axis, its ordered vertical axes and an
 * optional group-by column, and for writing those choices into a TabularGraphState. reloadData
 * pulls the candidate columns from the builder and the current choices from the state into new
 * models. Button clicks and double-clicks then change only the working copies in _xAxis and
 * _yAxisModel, and save copies them back into the state. The constructor only builds widgets, so
 * reloadData must run before any action, hasUnsavedData or save touches the models. hasUnsavedData
 * uses _axesChanged together with direct comparisons against the state.
 */
package com.taltevex.clientmanager.reports;

import com.taltevex.clientmanager.SaveFailedException;
import com.taltevex.clientmanager.reports.TabularGraphState.Axis;
import com.taltevex.clientmanager.reports.TabularGraphState.DateAxis;
import com.taltevex.clientmanager.reports.TabularGraphState.OrdinalAxis;
import com.taltevex.clientmanager.reports.TabularSchema.Column;
import com.taltevex.clientmanager.ui.CMWindow;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

class TabularGraphEditor extends JPanel implements CMWindow.Savable {
    /**
     * Supplies the candidate columns and creates an Axis object for a chosen column.
     */
    private final TabularGraphBuilder _builder;
    /**
     * Holds the stored settings: reloadData and hasUnsavedData read it, and only save writes it.
     */
    private final TabularGraphState _state;

    private JComboBox _wGroupBy;
    private JButton _wXAxis;
    private JList _wYAxis;
    private JList _wColumns;

    /**
     * The first element is null, which means no grouping; the entries after it are the builder's
     * group-by columns.
     */
    private DefaultComboBoxModel _groupFieldModel;
    /**
     * Holds the date and ordinal pseudo-columns first, then the builder's axis columns; it feeds
     * both the horizontal and the vertical add actions.
     */
    private DefaultListModel _numericFieldModel;
    /**
     * Working horizontal axis, which is written into the state only by save.
     */
    private Axis _xAxis;
    /**
     * Working vertical axes in display order; save copies this order into the state.
     */
    private DefaultListModel _yAxisModel;
    /**
     * Set by Y-axis edits and by option dialogs, and cleared by reloadData and save; the X axis
     * and the group-by are tracked by comparison instead.
     */
    private boolean _axesChanged = false;

    /**
     * Creates a new editor.
     */
    TabularGraphEditor(TabularGraphBuilder builder, TabularGraphState state) {
        _builder = builder;
        _state = state;
        _initGUI();
    }

    /**
     * Returns this editor.
     */
    public JComponent getWidget() { return this; }

    /**
     * Returns an empty string.
     */
    public String getTitle() { return ""; }

    /**
     * Returns a 0x0 size.
     */
    public Dimension getInitialSize() { return new Dimension(0, 0); }

    /**
     * Discards any unsaved edits by building new models from the builder and the state, and
     * installs those models in the widgets only after they are filled.
     */
    public void reloadData() {
        Collection axes = _builder.axisColumns();
        Collection groupBy = _builder.groupByColumns();

        _groupFieldModel = new DefaultComboBoxModel();
        _numericFieldModel = new DefaultListModel();
        _yAxisModel = new DefaultListModel();

        //Add the "no Group By" column first
        _groupFieldModel.addElement(null);

        //Add date and the running numbers...
        _numericFieldModel.addElement(DateAxis.COLUMN);
        // These two pseudo-columns always head the list, so they can be chosen even when the
        // builder returns no axis columns.
        _numericFieldModel.addElement(OrdinalAxis.COLUMN);

        Iterator i = axes.iterator();
        while (i.hasNext()) {
            Column c = (Column) i.next();
            _numericFieldModel.addElement(c);
        }

        _xAxis = _state.getXAxis();
        // The X button is enabled only while there is an axis, because clicking it opens options
        // for _xAxis.
        if (_xAxis != null) {
            _wXAxis.setText(_xAxis.toString());
            _wXAxis.setEnabled(true);
        } else {
            _wXAxis.setText("");
            _wXAxis.setEnabled(false);
        }

        // The Y axes are copied in the state's order, and the list shows each one through its
        // toString.
        i = _state.getYAxes().iterator();
        while (i.hasNext()) {
            _yAxisModel.addElement(i.next());
        }

        i = groupBy.iterator();
        while (i.hasNext()) {
            Column c = (Column) i.next();

            _groupFieldModel.addElement(c);
            // If the state's id matches a column identifier, for example "C3", that column becomes
            // selected. With no match, adding null first leaves nothing selected, which reads as
            // no grouping. If several columns match, the last one wins.
            if (c.getIdentifier().equals(_state.getGroupByID())) {
                _groupFieldModel.setSelectedItem(c);
            }
        }

        _wGroupBy.setModel(_groupFieldModel);
        _wColumns.setModel(_numericFieldModel);
        _wYAxis.setModel(_yAxisModel);
        // The models now mirror the state, so nothing counts as edited.
        _axesChanged = false;
    }

    /**
     * Checks the group-by first, then the X axis, then the Y flag. The X axis is compared by
     * reference, so any _xAxis object other than the state's counts as a change. The Y list is not
     * compared item by item, so only the flag reports Y changes.
     */
    public boolean hasUnsavedData() {
        Column groupBy = (Column) _wGroupBy.getSelectedItem();
        if (groupBy != null && !_state.getGroupByID().equals(groupBy.getIdentifier())) {
            return true;
        } else if (groupBy == null && !_state.getGroupByID().equals("")) {
            return true;
        }
        if (_state.getXAxis() != _xAxis) {
            return true;
        }
        if (_axesChanged) {
            return true;
        }
        return false;
    }

    /**
     * Writes all three settings into the state and clears the Y flag. After this, the reference
     * check in hasUnsavedData matches because the state holds this same _xAxis.
     */
    public void save() {
        if (_wGroupBy.getSelectedItem() != null) {
            _state.setGroupByID(((Column) _wGroupBy.getSelectedItem()).getIdentifier());
        } else {
            _state.setGroupByID("");
        }

        _state.setXAxis(_xAxis);

        // Clearing and re-adding makes the state's Y list match the model exactly, including
        // removals and the new order.
        _state.clearYAxes();
        for (int i = 0; i < _yAxisModel.getSize(); i++) {
            _state.addYAxis((Axis) _yAxisModel.getElementAt(i));
        }

        _axesChanged = false;
    }

    /**
     * getSelectedValue gives the lowest selected row, so with several rows selected only that one
     * becomes the X axis. Any earlier X axis is replaced.
     */
    private void _addXAxis() {
        Object selected = _wColumns.getSelectedValue();
        if (selected == null) { return; }
        _xAxis = _builder.makeAxisForColumn((Column) selected);
        _wXAxis.setText(_xAxis.toString());
        _wXAxis.setEnabled(true);
    }

    /**
     * Adds one axis per selected column, skipping any column whose identifier already matches an
     * existing Y axis's ID. For example, if "Date" is already graphed and "Date" plus one other
     * column are selected, only the other column is added. The flag is set even when nothing is
     * added.
     */
    private void _addYAxis() {
        Object[] axes = _wColumns.getSelectedValues();
        for (int i = 0; i < axes.length; i++) {
            Object selected = axes[i];
            Column c = (Column) selected;
            boolean exists = false;
            for (int j = 0; j < _yAxisModel.getSize(); j++) {
                Axis axis = (Axis) _yAxisModel.getElementAt(j);
                if (axis.getID().equals(c.getIdentifier())) {
                    exists = true;
                }
            }
            if (!exists)
                _yAxisModel.addElement(_builder.makeAxisForColumn(c));
        }
        _axesChanged = true;
    }

    //Listener for when we remove a Y axis from the list.
    //We set `i` to the index in the list for the element to select after the removal.
	private void _removeYAxis() {
		// Indices and values are both captured before any removal, because removing shifts the
		// indices. Items are removed by value and i ends at the last selected index.
		int[] axisids = _wYAxis.getSelectedIndices();
		Object[] axes = _wYAxis.getSelectedValues();
		int i = 0;
		if (axisids.length == 0)
			return;
		else {
			for (int n = 0; n < axisids.length; n++) {
				Object selected = axes[n];
				i = axisids[n];
				_yAxisModel.removeElement(selected);
				_axesChanged = true;
			}
			// Example: with A B C D E and B, D selected, i ends at 3 and the list becomes A C E;
			// since 3 is not less than 3, index 2 (E) is selected. With B, C selected, i is 2 and
			// the list A D E selects E.
			if (i < _yAxisModel.getSize())
				_wYAxis.setSelectedIndex(i);
			else
				_wYAxis.setSelectedIndex(_yAxisModel.getSize() - 1);
		}
	}

    //Listener for moving the Y axes up in the list
	private void _moveUpYAxis() {
		// getSelectedIndex is the lowest selected row, so only that item moves and the selection
		// collapses onto its new place. For example, row 2 swaps with row 1 and row 1 becomes
		// selected. Row 0 cannot move up.
		int i = _wYAxis.getSelectedIndex();
		Object tmp = _wYAxis.getSelectedValue();
		if (i > 0 && tmp != null) {
			_yAxisModel.set(i, _yAxisModel.getElementAt(i-1));
			_yAxisModel.set(i-1, tmp);
			_wYAxis.setSelectedIndex(i-1);
			_axesChanged = true;
		} else
			return;
	}

	//Listener for moving the Y axes down in the list
	private void _moveDownYAxis() {
		// The last row cannot move down. With no selection, i is -1 and the null check on tmp
		// stops the swap.
		int i = _wYAxis.getSelectedIndex();
		Object tmp = _wYAxis.getSelectedValue();
		if (i < (_yAxisModel.getSize() - 1) && tmp != null) {
			_yAxisModel.set(i, _yAxisModel.getElementAt(i+1));
			_yAxisModel.set(i+1, tmp);
			_wYAxis.setSelectedIndex(i+1);
			_axesChanged = true;
		} else
			return;
	}

	/**
	 * Opens an options window for the current X axis; the top-level ancestor must be a CMWindow
	 * for the cast to work.
	 */
	private void _editXAxis() {
		CMWindow win = new CMWindow(new _AxisOptions(_xAxis));

			((CMWindow) getTopLevelAncestor()).raiseOrShow(win);

	}

	/**
	 * Opens one options window per selected Y axis and shifts each by 20 pixels more than the one
	 * before; for example, the third window is offset by 40, 40.
	 */
	private void _editYAxis() {
		Object[] axes = _wYAxis.getSelectedValues();
		for (int i = 0; i < axes.length; i++) {
			Axis axis = (Axis) axes[i];
			CMWindow win = new CMWindow(new _AxisOptions(axis));
			win.setLocation(win.getX()+20*i, win.getY()+20*i);
			((CMWindow) getTopLevelAncestor()).raiseOrShow(win);
		}
	}

	/**
	 * Options window whose save first runs the base save and then updates this editor so the
	 * change shows and counts as unsaved.
	 */
	private class _AxisOptions extends TabularAxisOptions {
        _AxisOptions(Axis axis) { super(axis); }

	    public void save() throws SaveFailedException {
			super.save();
			_axesChanged = true;
			// Setting the same model again makes the list read and redraw the axes that were
			// edited in place.
			_wYAxis.setModel(_yAxisModel);
			if (_xAxis != null) {
				// The button text uses getTitle here, while reloadData and _addXAxis use toString.
				_wXAxis.setText(_xAxis.getTitle());
			}
	    }
    }

	/**
	 * Lays out the group-by row across the top, the numeric column list at the left over rows 2 to
	 * 4, the add and remove buttons in column 1, and the Horizontal and Vertical boxes in column
	 * 2. widget1 and widget8 are 16-pixel spacers in rows 1 and 3.
	 */
	private void _initGUI() {
		JPanel widget1 = new JPanel();
		// Fixed at 16 pixels high with free width, so this row only adds vertical space.
		widget1.setMinimumSize(new Dimension(0,16));
		widget1.setMaximumSize(new Dimension(65536, 16));
		widget1.setPreferredSize(new Dimension(1,16));
		JPanel widget8 = new JPanel();
		widget8.setMinimumSize(new Dimension(0,16));
		widget8.setMaximumSize(new Dimension(65536, 16));
		widget8.setPreferredSize(new Dimension(1,16));
		JLabel widget4 = new JLabel("Group data points by:");
		widget4.setDisplayedMnemonic(KeyEvent.VK_G);
		_wGroupBy = new JComboBox();
		widget4.setLabelFor(_wGroupBy);
		GridBagLayout widget6Layout = new GridBagLayout();
		JPanel widget6 = new JPanel();
		widget6.setOpaque(false);
		widget6.setLayout(widget6Layout);
		JButton widget12 = new JButton("Graph Horizontally ->");
		widget12.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { _addXAxis(); }
		});
		widget12.setMnemonic(KeyEvent.VK_H);
		_wXAxis = new JButton("");
		_wXAxis.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { _editXAxis(); }
		});
		_wXAxis.setEnabled(false);
		GridBagLayout widget15Layout = new GridBagLayout();
		JPanel widget15 = new JPanel();
		widget15.setBorder(new TitledBorder(null, "Horizontal:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		widget15.setLayout(widget15Layout);
		JButton widget20 = new JButton("Edit...");
		widget20.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { _editYAxis(); }
		});
		widget20.setMnemonic(KeyEvent.VK_E);
		JButton widget21 = new JButton("Move Down");
		widget21.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { _moveDownYAxis(); }
		});
		widget21.setMnemonic(KeyEvent.VK_D);
		JButton widget22 = new JButton("Move Up");
		widget22.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { _moveUpYAxis(); }
		});
		widget22.setMnemonic(KeyEvent.VK_U);
		_wYAxis = new JList();
		// Multiple selection lets Remove, Edit and the vertical add act on several rows at once.
		_wYAxis.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_wYAxis.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mouseEvent) {
				// A left-button double-click opens the editor for the selected Y axes.
				if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
					if (mouseEvent.getClickCount() >= 2) {
						_editYAxis();
					}
				}
			}
		});
		JScrollPane widget19 = new JScrollPane();
		widget19.getViewport().add(_wYAxis, null);
		GridBagLayout widget17Layout = new GridBagLayout();
		JPanel widget17 = new JPanel();
		widget17.setBorder(new TitledBorder(null, "Vertical:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		widget17.setLayout(widget17Layout);
		_wColumns = new JList();
		_wColumns.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_wColumns.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mouseEvent) {
				if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
					// A left-button double-click graphs the selected columns vertically.
					if (mouseEvent.getClickCount() >= 2) {
						_addYAxis();
					}
				}
			}
		});
		JScrollPane widget5 = new JScrollPane();
		widget5.getViewport().add(_wColumns, null);
		GridBagLayout widget3Layout = new GridBagLayout();
		JPanel widget3 = new JPanel();
		widget3.setBorder(new TitledBorder(null, "Numeric Columns:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		widget3.setLayout(widget3Layout);
		JButton widget13 = new JButton("<- Remove");
		widget13.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { _removeYAxis(); }
		});
		widget13.setMnemonic(KeyEvent.VK_R);
		JButton widget14 = new JButton("Graph Vertically ->");
		widget14.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { _addYAxis(); }
		});
		widget14.setMnemonic(KeyEvent.VK_V);
		GridBagLayout widget2Layout = new GridBagLayout();
		JPanel widget2 = new JPanel();
		widget2.setOpaque(false);
		widget2.setLayout(widget2Layout);
		GridBagLayout thisLayout = new GridBagLayout();
		setLayout(thisLayout);
		widget6.add(_wGroupBy, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		widget6.add(widget4, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		widget15.add(_wXAxis, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		widget17.add(widget19, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		widget17.add(widget22, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		widget17.add(widget21, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		widget17.add(widget20, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		widget3.add(widget5, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		widget2.add(widget14, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		widget2.add(widget13, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		this.add(widget2, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		// Spanning rows 2 to 4 keeps the column list beside both the horizontal controls and the
		// vertical controls.
		this.add(widget3, new GridBagConstraints(0, 2, 1, 3, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		this.add(widget17, new GridBagConstraints(2, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		this.add(widget15, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		this.add(widget12, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		this.add(widget6, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		this.add(widget8, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		this.add(widget1, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
	}
}
