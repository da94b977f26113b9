/*
 * Edits a working copy of a QuickFillList in a Swing panel. reloadData clones every item into a
 * DefaultListModel shown in the JList, and adding, removing, sorting and typing change only those
 * clones. Selecting an entry copies its name and value into the two text fields, and typing in
 * either field writes both fields back into the selected clone. save copies the clones back into
 * the list only when the editor is dirty, then persists the preferences. The _changingSelection
 * flag stops the fields' own listeners from treating selection loading as an edit.
 */
package com.taltevex.clientmanager.ui;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.QuickFillList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Editor for a {@link QuickFillList}. */
public class QuickFillEditor extends JPanel implements CMWindow.Contents, CMWindow.Savable, CMWindow.DefaultButtons {
    private JLabel _wValueLabel;
    private JTextField _wValue;
    private JTextField _wName;
    private JList _wList;
    private String _title;
    private QuickFillList _list;
    private DefaultListModel _model;
    /**
     * Set by add, remove, sort and field edits. Cleared only after the preferences save succeeds.
     * Read by hasUnsavedData.
     */
    private boolean _dirty;
    /**
     * True only while _changeListSelection fills the fields, so ItemChangedListener ignores those
     * setText calls.
     */
    private boolean _changingSelection;

    /**
     * _model stays null until reloadData runs, so reloadData must be called before any button or
     * save is used.
     */
    public QuickFillEditor(String title, QuickFillList list, String valueLabel) {
        _initGUI();
        _changingSelection = false;
        _title = title;
        _list = list;
        _dirty = false;
        // The label is created in _initGUI, so this line must follow it. A valueLabel of "Phone"
        // shows "Phone:".
        _wValueLabel.setText(valueLabel+":");
    }

    // Overrides CMWindow.Contents
    @Override
    public JComponent getWidget() {
        return this;
    }
    // Overrides CMWindow.Contents
    @Override
    public String getTitle() {
        return _title+" - QuickFill Editor";
    }
    // Overrides CMWindow.Contents
    @Override
    public Dimension getInitialSize() {
        return new Dimension(450, 500);
    }
    // Overrides CMWindow.Contents
    @Override
    public void reloadData() {
        Iterator it = _list.iterator();
        // Items are cloned so that edits leave the caller's list untouched until save copies them
        // back.
        _model = new DefaultListModel();
        while(it.hasNext())
            _model.addElement(((QuickFillList.Item)it.next()).clone());
        _wList.setModel(_model);
        // An empty list gets one placeholder entry through _addEntry, which also sets _dirty, so a
        // freshly opened empty list already reports unsaved data.
        if(_model.getSize() == 0)
            _addEntry();
    }
    // Overrides CMWindow.Savable
    @Override
    public boolean hasUnsavedData() {
        return _dirty;
    }
    // Overrides CMWindow.Savable
    @Override
    public void save() {
        // With no changes, neither the list nor the preferences are touched.
        if(!_dirty)
            return;
        // The list is refilled with fresh clones, so later edits in the model do not leak into the
        // saved list.
        _list.clear();
        for(int i = 0; i < _model.getSize(); i++)
            _list.addElement(((QuickFillList.Item)_model.getElementAt(i)).clone());
        try {
            ClientManager.getPrefs().save();
            // Reached only if the save does not throw. On failure the list already holds the new
            // items but the editor stays dirty.
            _dirty = false;
        } catch (Exception e) {
            ErrorMessages.showCouldntSaveSettings(e);
        }
    }

    private void _changeListSelection() {
        // The finally block resets the flag even if a setText call throws, so later typing is
        // never ignored for good.
        try {
            _changingSelection = true;

            if(_wList.getSelectedValue() != null) {
                QuickFillList.Item item = (QuickFillList.Item)_wList.getSelectedValue();
                _wName.setText(item.getName());
                _wName.setEnabled(true);
                _wValue.setText(item.getValue());
                _wValue.setEnabled(true);
            } else {
                _wName.setText("");
                _wName.setEnabled(false);
                _wValue.setText("");
                _wValue.setEnabled(false);
            }
        } finally {
            _changingSelection = false;
        }
    }
    private void _addEntry() {
        QuickFillList.Item newItem = new QuickFillList.Item("<<New Entry>>", "");
        // Carry the list's 'show value too' setting over to the new item.
        newItem.showValueToo(_list.showValueToo());
        _model.addElement(newItem);
        // Selecting the new last index fires the selection listener, which loads "<<New Entry>>"
        // into the name field. Selecting all the text afterwards lets typing replace the
        // placeholder.
        _wList.setSelectedIndex(_model.getSize() - 1);
        UIUtils.selectAllText(_wName);
        UIUtils.selectAllText(_wValue);
        _wName.requestFocus();
        _dirty = true;
    }
    private void _removeEntry() {
        // getSelectedIndex is -1 when nothing is selected, so the button then does nothing.
        if(_wList.getSelectedIndex() >= 0) {
            _wName.setText("");
            _wName.setEnabled(false);
            _wValue.setText("");
            _wValue.setEnabled(false);
            _model.removeElementAt(_wList.getSelectedIndex());
            _dirty = true;
        }
    }

    private void _sortEntries() {
        Object[] elements = _model.toArray();
        // Arrays.sort uses natural ordering, so the items must implement Comparable, otherwise a
        // ClassCastException is thrown.
        Arrays.sort(elements);
        // Clearing the model also drops the selection, so the fields become blank and disabled
        // after a sort.
        _model.clear();
        for(int i = 0; i < elements.length; i++)
            _model.addElement(elements[i]);
        _dirty = true;
    }

    /**
     * One instance is registered on each text field. Any insert or removal in either field copies
     * both field texts into the selected item.
     */
    private class ItemChangedListener implements DocumentListener {
        /**
         * Plain-text documents do not fire attribute changes, so only insertions and removals
         * count as edits.
         */
        public void changedUpdate(DocumentEvent e)  { /* Plain Text */ }
        public void removeUpdate(DocumentEvent e)   { insertUpdate(e); }
        public void insertUpdate(DocumentEvent e) {
            // Ignore changes made while loading the selected item into the fields.
            if(_changingSelection)
                return;
            _dirty = true;
            if(_wList.getSelectedIndex() >= 0) {
                QuickFillList.Item item = (QuickFillList.Item)_wList.getSelectedValue();
                item.setName(_wName.getText());
                item.setValue(_wValue.getText());
                // The same object is stored again so the model fires a contents change and the
                // list repaints with the new name.
                _model.set(_wList.getSelectedIndex(), item);
            }
        }
    }
    /**
     * Builds the widgets and a grid. The list spans both columns of row 0 and takes all the extra
     * space, the buttons sit in row 1, and the name and value rows follow in rows 2 and 3.
     */
    private void _initGUI() {
        _wValueLabel = new JLabel("Value:");
        _wValueLabel.setDisplayedMnemonic('v');

        _wValue = new JTextField();
        _wValue.getDocument().addDocumentListener(new ItemChangedListener());
        _wValue.setEnabled(false);
        _wValueLabel.setLabelFor(_wValue);
        _wValueLabel.setName("wValueLabel");

        _wName = new JTextField();
        _wName.getDocument().addDocumentListener(new ItemChangedListener());
        _wName.setEnabled(false);

        JLabel nameLabel = new JLabel("Label:");
        nameLabel.setDisplayedMnemonic('l');
        nameLabel.setLabelFor(_wName);

        JButton btnSort = new JButton("Sort List");
        btnSort.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _sortEntries();
            }
        });
        btnSort.setMnemonic('s');

        JButton btnRemove = new JButton("Remove Highlighted Note");
        btnRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _removeEntry();
            }
        });
        btnRemove.setMnemonic('r');

        JButton btnAdd = new JButton("Add New Note");
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _addEntry();
            }
        });
        btnAdd.setMnemonic('a');

        GridBagLayout buttonLayout = new GridBagLayout();
        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        buttonPanel.setLayout(buttonLayout);

        _wList = new JList();
        _wList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                _changeListSelection();
            }
        });
        // Single selection keeps getSelectedValue and getSelectedIndex pointing at the one item
        // the fields edit.
        _wList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroller = new JScrollPane();
        scroller.getViewport().add(_wList, null);

        GridBagLayout mainLayout = new GridBagLayout();
        this.setLayout(mainLayout);

        buttonPanel.add(btnAdd, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        buttonPanel.add(btnRemove, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        buttonPanel.add(btnSort, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        this.add(scroller, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,  GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
        this.add(buttonPanel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
        this.add(nameLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        this.add(_wName, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        this.add(_wValue, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        this.add(_wValueLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
    }
}
