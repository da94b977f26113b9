/*
 * Provides a panel for editing the column list of a report type as a table: one row per column,
 * with cells for its identifier, type, title, visibility and typical minimum and maximum values.
 * The inner table model edits its own list of Column objects, built from the type when the panel
 * is made. save() validates that list and then replaces the type's columns with it. A Shift+Alt+D
 * developer mode shows the Add and Remove buttons and makes identifier and type editable, with the
 * type cell switching from a friendly name to a combo box entry. Every edit, add, remove or move
 * sets _modified, except width changes, and a successful save clears it.
 */
package com.taltevex.clientmanager.reports;

import com.taltevex.clientmanager.SaveFailedException;
import com.taltevex.clientmanager.ui.CMWindow;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Adapts a TabularSchema.ReportType instance to the CMWindow.Savable
 * interface so you can edit the schema of a type.
 */
public class TabularColumnView extends JPanel implements CMWindow.Savable, CMWindow.DefaultButtons {
  /**
   * Model column indices. The model reports six columns, numbered 0 to 5, so _WIDTH at -1 matches
   * no column the table asks for.
   */
  private static final int _ID = 0;
  private static final int _TYPE = 1;
  private static final int _TITLE = 2;
  private static final int _VISIBLE = 3;
  private static final int _WIDTH = -1;
  private static final int _MIN_VALUE = 4;
  private static final int _MAX_VALUE = 5;
  private static final int _COLUMN_COUNT = 6;
  /**
   * Gates identifier and type editing, and how the type cell is rendered.
   */
  private boolean _devMode = false;
  /** The JTable for viewing columns. */
  private javax.swing.JTable _wColumns;
  /** The "Remove" button. */
  private javax.swing.JButton _wRemoveButton;
  /** The "Add" button. */
  private javax.swing.JButton _wAddButton;
  /**
   * The report type being edited; it is changed only by save().
   */
  private TabularSchema.ReportType _type;
  private _Model _model;
  /**
   * Returned by hasUnsavedData(); set by edits and cleared only after a successful save.
   */
  private boolean _modified = false;

  /**
   * Holder for an entry in a type edit combobox.
   */
  private static class _TypeEnt {
    Class theClass;

    _TypeEnt(Class c) {
      theClass = c;
    }

    /**
     * Compares by class identity, so the new _TypeEnt that getValueAt builds for a cell matches
     * the entry for the same class in the combo box list.
     */
    public boolean equals(Object o) {
      if (!(o instanceof _TypeEnt)) return false;
      return (theClass == ((_TypeEnt)o).theClass);
    }

    /**
     * Shows the simple class name, e.g. "java.lang.Integer" gives "Integer".
     */
    public String toString() {
      String name = theClass.getName();
      return name.substring(name.lastIndexOf('.')+1);
    }
  }

  /**
   * Constructs an instance that edits the fields in the given schema.
   */
  public TabularColumnView(TabularSchema.ReportType type) {
    // Ten type choices for the Type cell editor; each Class is loaded once and cached in the
    // static fields below.
    JComboBox typeList = new JComboBox(new Object[] {
          new _TypeEnt(objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"))),
          new _TypeEnt(booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean"))),
          new _TypeEnt(byteClass != null ? byteClass : (byteClass = classForName("java.lang.Byte"))),
          new _TypeEnt(shortClass != null ? shortClass : (shortClass = classForName("java.lang.Short"))),
          new _TypeEnt(integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer"))),
          new _TypeEnt(longClass != null ? longClass : (longClass = classForName("java.lang.Long"))),
          new _TypeEnt(floatClass != null ? floatClass : (floatClass = classForName("java.lang.Float"))),
          new _TypeEnt(doubleClass != null ? doubleClass : (doubleClass = classForName("java.lang.Double"))),
          new _TypeEnt(characterClass != null ? characterClass : (characterClass = classForName("java.lang.Character"))),
          new _TypeEnt(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))),
        });

    // Must run before the model is set, because it creates _wColumns.
    _initGUI();

    _type = type;
    _model = new _Model(_type);
    _wColumns.setModel(_model);
    TableColumnModel columnModel = _wColumns.getColumnModel();
    columnModel.getColumn(_ID).setPreferredWidth(100);
    columnModel.getColumn(_TITLE).setPreferredWidth(200);
    columnModel.getColumn(_TYPE).setPreferredWidth(100);
    columnModel.getColumn(_VISIBLE).setPreferredWidth(50);
    columnModel.getColumn(_MIN_VALUE).setPreferredWidth(100);
    columnModel.getColumn(_MAX_VALUE).setPreferredWidth(100);

    // The combo box supplies _TypeEnt values, which setValueAt casts back to get the chosen class.
    columnModel.getColumn(_TYPE).setCellEditor(new DefaultCellEditor(typeList));

    // Adding and removing rows is hidden until developer mode is turned on.
    _wAddButton.setVisible(false);
    _wRemoveButton.setVisible(false);

    // Shift+Alt+D toggles developer mode.
    registerKeyboardAction(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          setDeveloperMode(!_devMode);
        }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.SHIFT_MASK | InputEvent.ALT_MASK),
      WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  public JComponent getWidget() {
    return this;
  }

  public String getTitle() {
    return "Edit Columns";
  }

  public Dimension getInitialSize() {
    return new Dimension(650, 400);
  }

  public void reloadData() {
  }

  public boolean hasUnsavedData() {
    return _modified;
  }

  /**
   * Validation runs on the model's list before the type is touched, so on failure the type keeps
   * its old columns and _modified stays set.
   */
  public void save() throws SaveFailedException {
    try {
      Iterator i = _model.columns().iterator();
      _validate();
      // Replaces the type's columns wholesale, in the current row order, with the model's Column
      // objects.
      _type.removeAllColumns();
      while (i.hasNext()) {
        TabularSchema.Column c = (TabularSchema.Column)i.next();
        _type.addColumn(c);
      }
      _modified = false;
    } catch (SaveFailedException ex) {
      JOptionPane.showMessageDialog(this,
                                    ex.getMessage(),
                                    "Couldn't Save Columns",
                                    JOptionPane.ERROR_MESSAGE);
      throw ex;
    }
  }

  /**
   * Toggled by the Shift+Alt+D binding; the buttons' visibility follows the flag.
   */
  public void setDeveloperMode(boolean enabled) {
    _devMode = enabled;
    _wAddButton.setVisible(enabled);
    _wRemoveButton.setVisible(enabled);
    // Forces a repaint so type cells switch between name and combo entry and editability is
    // re-queried.
    _model.fireTableDataChanged();
  }

  ////////////////////////////////////////////////////////////////

  // Throws a SaveFailedException if data is invalid.
  private void _validate() throws SaveFailedException {
    // Checks rows in order and stops at the first problem, so only one message is reported.
    Iterator i = _model.columns().iterator();
    HashSet names = new HashSet();
    while (i.hasNext()) {
      TabularSchema.Column c = (TabularSchema.Column)i.next();
      // The duplicate check comes first, e.g. identifiers "a", "b", "a" fail on the third row; an
      // empty first identifier passes this check and then fails the empty check below.
      if (names.contains(c.getIdentifier().intern())) {
        throw new SaveFailedException("Duplicate identifiers are not allowed.");
      } else if (c.getIdentifier().equals("")) {
        throw new SaveFailedException("Column '"+c.getTitle()+"' must have an identifier.");
      } else if (c.getIdentifier().matches(".*[^a-zA-Z0-9_].*")) {
        throw new SaveFailedException("Column identifier '"+c.getIdentifier()+"' contains invalid characters.");
      } else if (c.getType() == null) {
        throw new SaveFailedException("Column '"+c.getIdentifier()+"' has no type.");
      } else {
        names.add(c.getIdentifier().intern());
      }
    }
  }

  // Model class
  private class _Model extends AbstractTableModel {
    /**
     * Working list of Column objects, one per table row, in display order.
     */
    private ArrayList _columns = new ArrayList();

    /**
     * Builds a new Column from each of the type's columns in index order.
     */
    _Model(TabularSchema.ReportType type) {
      for (int i = 0; i < type.getNumColumns(); i++) {
        _columns.add(new TabularSchema.Column(type.getColumn(i)));
      }
    }

    /**
     * Returns the live list; callers that change it must fire the matching table event themselves.
     */
    ArrayList columns() {
      return _columns;
    }

    public int getColumnCount() {
      return _COLUMN_COUNT;
    }

    public String getColumnName(int col) {
      switch (col) {
      case _ID:
        return "ID";
      case _TITLE:
        return "Title";
      case _TYPE:
        return "Type";
      case _VISIBLE:
        return "Visible?";
      case _WIDTH:
        return "Width";
      case _MIN_VALUE:
        return "Min Typical Value";
      case _MAX_VALUE:
        return "Max Typical Value";
      }

      return "";
    }

    /**
     * JTable picks its default renderer and editor from this, e.g. a check box for the Boolean
     * Visible column.
     */
    public Class getColumnClass(int col) {
      switch (col) {
      case _ID:
      case _TITLE:
      case _TYPE:
        return stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"));
      case _VISIBLE:
        return booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean"));
      case _WIDTH:
        return integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer"));
      case _MIN_VALUE:
      case _MAX_VALUE:
        return doubleClass != null ? doubleClass : (doubleClass = classForName("java.lang.Double"));
      }

      return objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"));
    }

    /**
     * Identifier and type are editable only in developer mode; the typical min and max cells only
     * when the column's type is a Number subclass.
     */
    public boolean isCellEditable(int row, int col) {
      TabularSchema.Column c = (TabularSchema.Column)_columns.get(row);
      switch (col) {
      case _ID:
      case _TYPE:
        return _devMode;
      case _MIN_VALUE:
      case _MAX_VALUE:
        Class cls = numberClass != null ? numberClass : (numberClass = classForName("java.lang.Number"));
        if (!cls.isAssignableFrom(c.getType())) return false;
        else return true;
      default:
        return true;
      }
    }

    public int getRowCount() {
      return _columns.size();
    }

    public Object getValueAt(int row, int col) {
      TabularSchema.Column c = (TabularSchema.Column)_columns.get(row);
      switch (col) {
      case _ID:
        return c.getIdentifier();
      case _TYPE:
        // In developer mode the cell yields a _TypeEnt so the combo editor can preselect it;
        // otherwise it yields a friendly name from _typeName.
        if (_devMode) {
          return new _TypeEnt(c.getType());
        } else {
          return _typeName(c.getType());
        }
      case _TITLE:
        return c.getTitle();
      case _VISIBLE:
        return c.isVisible();
      case _WIDTH:
        return new Integer(c.getWidth());
      case _MIN_VALUE:
        // Non-numeric types show an empty cell here, matching isCellEditable refusing edits for
        // them.
        Class cls = numberClass != null ? numberClass : (numberClass = classForName("java.lang.Number"));
        if (cls.isAssignableFrom(c.getType())) {
          return new Double(c.getMinTypicalValue());
        } else {
          return null;
        }
      case _MAX_VALUE:
        cls = numberClass != null ? numberClass : (numberClass = classForName("java.lang.Number"));
        if (cls.isAssignableFrom(c.getType())) {
          return new Double(c.getMaxTypicalValue());
        } else {
          return null;
        }
      }

      return null;
    }

    /**
     * Casts the value to the type each cell's editor produces; a null value is ignored and leaves
     * the row unchanged.
     */
    public void setValueAt(Object value, int row, int col) {
      TabularSchema.Column c = (TabularSchema.Column)_columns.get(row);

      if (value == null) {
        return;
      }

      switch (col) {
      case _ID:
        // Outside developer mode the edit is dropped and _modified stays as it was.
        if (_devMode) {
          c.setIdentifier(value.toString());
          _modified = true;
        }
        break;
      case _TYPE:
        if (_devMode) {
          c.setType(((_TypeEnt)value).theClass);
          _modified = true;
        }
        break;
      case _TITLE:
        c.setTitle(value.toString());
        _modified = true;
        break;
      case _VISIBLE:
        c.setVisible(((Boolean)value).booleanValue());
        _modified = true;
        break;
      case _WIDTH:
        c.setWidth(((Number)value).intValue());
        break;
      case _MIN_VALUE:
        c.setMinTypicalValue(((Number)value).doubleValue());
        _modified = true;
        break;
      case _MAX_VALUE:
        c.setMaxTypicalValue(((Number)value).doubleValue());
        _modified = true;
        break;
      }
    }
  }

  /**
   * Appends a blank row with empty identifier and title and type Object; save() rejects it until
   * an identifier is entered.
   */
  private void _add() {
    _model.columns().add(new TabularSchema.Column("", "",
                                                  objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"))));
    // Both indices are the new last row.
    _model.fireTableRowsInserted(_model.getRowCount()-1,
                                 _model.getRowCount()-1);
    _modified = true;
  }

  /**
   * Does nothing when no row is selected.
   */
  private void _remove() {
    int rowid = _wColumns.getSelectedRow();

    if (rowid < 0) return;

    Object row = _model.columns().get(rowid);
    _model.columns().remove(row);
    _model.fireTableRowsDeleted(rowid, rowid);
    // Reselects the same index, which now holds the next row; when the last row was removed, e.g.
    // index 2 of 3, no row is selected.
    if (rowid < _model.getRowCount()) {
      _wColumns.setRowSelectionInterval(rowid, rowid);
    }
    _modified = true;
  }

  /**
   * Row 0, or no selection (-1), cannot move up.
   */
  private void _moveUp() {
    int rowid = _wColumns.getSelectedRow();

    if (rowid <= 0) return;

    Object row = _model.columns().get(rowid);
    _model.columns().remove(row);
    _model.columns().add(rowid-1, row);
    // Swaps the row with its upper neighbour, then keeps the moved row selected.
    _model.fireTableDataChanged();
    _wColumns.setRowSelectionInterval(rowid-1, rowid-1);
    _modified = true;
  }

  private void _moveDown() {
    int rowid = _wColumns.getSelectedRow();

    // Ignores no selection and the last row, e.g. with 4 rows index 3 cannot move down.
    if (rowid < 0 || rowid >= _wColumns.getRowCount()-1) return;

    Object row = _model.columns().get(rowid);
    _model.columns().remove(row);
    _model.columns().add(rowid+1, row);
    _model.fireTableDataChanged();
    _wColumns.setRowSelectionInterval(rowid+1, rowid+1);
    _modified = true;
  }

  /**
   * Lays out the scroll pane across four grid cells in row 0 and the four buttons in row 1 beneath
   * it.
   */
  private void _initGUI() {
    GridBagConstraints gridBagConstraints;

    this.setLayout(new GridBagLayout());

    javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane();
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridx = 0;
    this.add(scrollPane, gridBagConstraints);

    _wColumns = new javax.swing.JTable();
    _wColumns.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    scrollPane.setViewportView(_wColumns);

    _wAddButton = new javax.swing.JButton();
    _wAddButton.addActionListener(new java.awt.event.ActionListener() {

        public void actionPerformed(ActionEvent e) {
          _add();
        }

      });
    _wAddButton.setText("Add");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridx = 0;
    this.add(_wAddButton, gridBagConstraints);

    _wRemoveButton = new javax.swing.JButton();
    _wRemoveButton.addActionListener(new java.awt.event.ActionListener() {

        public void actionPerformed(ActionEvent e) {
          _remove();
        }

      });
    _wRemoveButton.setText("Remove");
    gridBagConstraints = new GridBagConstraints();
    // Remove and Move Up both take extra width, anchored west and east, so spare space opens
    // between them and splits the buttons into two groups.
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridx = 1;
    this.add(_wRemoveButton, gridBagConstraints);

    javax.swing.JButton moveUpButton = new javax.swing.JButton();
    moveUpButton.addActionListener(new java.awt.event.ActionListener() {

        public void actionPerformed(ActionEvent e) {
          _moveUp();
        }

      });
    moveUpButton.setText("Move Up");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridx = 2;
    this.add(moveUpButton, gridBagConstraints);

    javax.swing.JButton moveDownButton = new javax.swing.JButton();
    moveDownButton.addActionListener(new java.awt.event.ActionListener() {

        public void actionPerformed(ActionEvent e) {
          _moveDown();
        }

      });
    moveDownButton.setText("Move Down");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridx = 3;
    this.add(moveDownButton, gridBagConstraints);
  }

  /**
   * Maps a class to a user-facing name: Float and Double give "Real Number", other Number
   * subclasses "Whole Number", Boolean "Yes/No", String "Text", and anything else its simple name,
   * e.g. java.lang.Character gives "Character".
   */
  private String _typeName(Class c) {
    Class cls;
    String name = c.getName();
    if ((numberClass != null ? numberClass : (numberClass = classForName("java.lang.Number"))).isAssignableFrom(c)) {
      cls = floatClass != null ? floatClass : (floatClass = classForName("java.lang.Float"));
      if (cls.isAssignableFrom(c)) return "Real Number";
      cls = doubleClass != null ? doubleClass : (doubleClass = classForName("java.lang.Double"));
      if (cls.isAssignableFrom(c)) return "Real Number";
      return "Whole Number";
    } else if ((booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean"))).isAssignableFrom(c)) {
      return "Yes/No";
    } else if ((stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))).isAssignableFrom(c)) {
      return "Text";
    } else {
      return name.substring(name.lastIndexOf('.')+1);
    }
  }

  // Loads a class by name, turning a missing class into a NoClassDefFoundError.
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }

  /**
   * Lazily filled caches of the Class objects used above; each is loaded through classForName on
   * first use.
   */
  static Class objectClass;
  static Class booleanClass;
  static Class byteClass;
  static Class shortClass;
  static Class integerClass;
  static Class longClass;
  static Class floatClass;
  static Class doubleClass;
  static Class characterClass;
  static Class stringClass;
  static Class numberClass;
}
