/*
 * Swing view that shows a tabular report in a JTable, with buttons to edit the columns or delete a
 * trial. reloadData puts the report's model into the table and applies the stored widths of the
 * report type's visible columns. save does the reverse: it reads the user's column order and
 * widths from the table's column model, writes them into the report type, and reloads. Building
 * the UI in the constructor is what creates _wTable, which both methods need.
 */
package com.taltevex.clientmanager.reports;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.SaveFailedException;
import com.taltevex.clientmanager.model.Trial;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.ReportView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

class TabularView extends ReportView {
    public TabularView (TabularReport report) {
        super(report);
        _rpt = report;
        // The UI constructor assigns _wTable, so this must run before reloadData or save is
        // called.
        _ui  = new UI();
    }

    public JComponent getWidget () { return _ui; }

    public boolean hasUnsavedData () { return false; }

    public void reloadData () {
        TableColumnModel         m    = _wTable.getColumnModel();
        TabularSchema.ReportType rtype = _rpt.getReportType();
        TabularSchema.Column[]   columns = rtype.getVisibleColumns();
        _wTable.setModel(_rpt.getModel());
        // Table column i takes the width of the i-th visible schema column, so the model's columns
        // must come in getVisibleColumns order.
        for (int i = 0; i < columns.length; i++) {
            m.getColumn(i).setPreferredWidth(columns[i].getWidth());
        }
    }

    public void save () throws SaveFailedException {
        TableColumnModel         m    = _wTable.getColumnModel();
        TabularSchema.ReportType rtype  = _rpt.getReportType();
        TabularSchema.Column[]   columns = rtype.getVisibleColumns();
        TabularSchema.Column[]   newOrder = new TabularSchema.Column[columns.length];
        int[]                    widths = new int[columns.length];

        for (int i = 0; i < m.getColumnCount(); i++) {
            // getModelIndex turns a displayed position back into a model column, and that column's
            // index is its place in the visible-column array. For example, if the user dragged
            // model column 2 to the front, then newOrder[0] is columns[2].
            TabularSchema.Column c = columns[m.getColumn(i).getModelIndex()];

            widths[i] = m.getColumn(i).getPreferredWidth();
            newOrder[i] = c;
            CMLogger.logDebug(c.getIdentifier() + ": " + i);
        }
        // Each column must be removed before it is reinserted at position i, because addColumn
        // throws if the column still has a parent. Each setWidth, remove and add also notifies the
        // type's listeners.
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i].setWidth(widths[i]);
            rtype.removeColumn(newOrder[i]);
            rtype.addColumn(newOrder[i], i);
        }

        // Reloading rebuilds the table from the newly ordered schema.
        reloadData();
    }

    private void _removeTrial () {
        // getSelectedRow returns -1 when no row is selected, so nothing is asked or removed.
        if (_wTable.getSelectedRow() == -1) return;
        int ok = JOptionPane.showConfirmDialog(null, "You are about to" +
            " PERMANENTLY delete a row from the table.\n" +
            "This operation cannot be undone.\n\n" +
            "Are you sure you want to do this?", "Remove Trial",
            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (ok == JOptionPane.YES_OPTION) {
            int          row = _wTable.getSelectedRow();
            // The selected row index is used directly as an index into the report's trial list.
            Trial        t = (Trial) _rpt.getTrials().get(row);
            _rpt.removeTrial(t);
            JOptionPane.showMessageDialog(null, "Don't forget to update" +
                " your SOAP notes to\nreflect the changed report information.",
                "Update SOAP Notes", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private void _editColumns () {
        CMWindow.raiseOrShow(getWidget(), new CMWindow(
            new TabularColumnView(_rpt.getReportType())));
    }

    private class UI extends JPanel {
        UI () { _initGUI(); }

        private void _initGUI () {
            setLayout(new GridBagLayout());

            // Both reloadData and save read this field, so it is set before any data is shown.
            _wTable = new JTable();

            JScrollPane spTable = new JScrollPane(_wTable);
            // The table spans both grid columns of row 0 and takes all extra space. The two
            // buttons share row 1, anchored left and right.
            GridBagConstraints cons2 = new GridBagConstraints();
            cons2.gridwidth = 2;
            cons2.fill      = GridBagConstraints.BOTH;
            cons2.weighty   = 1;
            cons2.weightx   = 1;
            cons2.gridy     = 0;
            cons2.gridx     = 0;
            cons2.insets    = new Insets(0, 0, 0, 0);
            add(spTable, cons2);

            JButton wEdit = new JButton();
            wEdit.addActionListener(new ActionListener() {
                public void actionPerformed (ActionEvent e)
                    {_editColumns();}});
            wEdit.setText("Edit Columns...");
            GridBagConstraints cons0 = new GridBagConstraints();
            cons0.anchor = GridBagConstraints.WEST;
            cons0.insets = new Insets(3, 3, 3, 3);
            cons0.gridy  = 1;
            cons0.gridx  = 0;
            add(wEdit, cons0);

            JButton remove = new JButton("Remove Trial");
            remove.addActionListener(new ActionListener() {
                    public void actionPerformed (ActionEvent e) {
                        _removeTrial();
                    }
                });
            GridBagConstraints cons5 = new GridBagConstraints();
            cons5.anchor    = GridBagConstraints.EAST;
            cons5.gridy     = 1;
            cons5.gridx     = 1;
            cons5.insets    = new Insets(3, 3, 3, 3);
            add(remove, cons5);
        }
    }

    private UI _ui;
    private TabularReport _rpt;
    private JTable _wTable;
}
