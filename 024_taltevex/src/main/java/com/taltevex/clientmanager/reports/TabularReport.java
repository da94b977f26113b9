/*
 * Models a report as a list of trials, each a map from column identifier to value, described by a
 * report type shared through TabularSchema. Changes to trials go through this report, which
 * updates a Swing table model once getModel has created it. When saved, each trial value is stored
 * under its identifier with an "F." prefix, and the report stores its type. On load the type is
 * merged into the shared schema.
 */
package com.taltevex.clientmanager.reports;

import com.taltevex.clientmanager.export.ReportExporter;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.model.Report;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;
import com.taltevex.clientmanager.ui.ReportView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class TabularReport extends Report implements Savable {

//--------------------------------------------------------------
//  Column/Trial class
//--------------------------------------------------------------
    public static class Column extends TabularSchema.Column {
    
        protected Column() { }
    
        public Column(String ident, String title, Class type) {
            super(ident, title, type);
        }
    }
    
    /**
     * One row of the report; values are kept by column identifier and may be of any type.
     */
    public static class Trial extends com.taltevex.clientmanager.model.Trial implements Savable {
    
//  Instance variables -------------------------------------------
        private Map _columnData;
        
//  ----------------------------------------------------------------
//  Ctor
//  ----------------------------------------------------------------
        protected Trial() {
            _columnData = new HashMap();
        }

        public Trial(TabularReport rpt) {
            super(rpt);
            _columnData = new HashMap();
        }
        
    //  ----------------------------------------------------------------
    //  put
    //  ----------------------------------------------------------------
        public void put(String identifier, Object value) {
            // A null value stays stored as a key, and get returns null for it just as for an
            // absent column.
            _columnData.put(identifier, value);
            // Every put or remove announces the whole table as changed, not just this row.
            _notify();
        }

    //  ----------------------------------------------------------------
    //  get
    //  ----------------------------------------------------------------
        public Object get(String identifier) {
            return _columnData.get(identifier);
        }
        
    //  ----------------------------------------------------------------
    //  remove
    //  ----------------------------------------------------------------
        public void remove(String identifier) {
            _columnData.remove(identifier);
            _notify();
        }
    
    //  ----------------------------------------------------------------
    //  Savable
    //  ----------------------------------------------------------------
        public void loadData(ObjectData data) {
            super.loadData(data);
            
            Iterator i = data.getFields().entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry) i.next();
                String fieldName = (String) e.getKey();
                // Only fields named "F." plus at least one character are trial values. Example:
                // "F.score" is restored as "score", while "F." alone and other fields are left to
                // the superclass.
                if (fieldName.length() > 2 && fieldName.substring(0, 2).equals("F.")) {
                    put(fieldName.substring(2, fieldName.length()), e.getValue());
                }
            }
        }
        
        public void saveData(ObjectData data) {
            super.saveData(data);
            
            for (Iterator i = _columnData.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                data.put("F." + (String)e.getKey(), e.getValue());
            }
        }

    // ---------------------------------------------------------------
    // _notify
    //  Tell listeners that data has changed (for TableModel)
    // ---------------------------------------------------------------
        private void _notify() {
            // A trial not yet attached to a report has no table to notify.
            if (getReport() == null) return;
            TabularReport r = (TabularReport)getReport();
            // Nothing is sent before getModel has created the table model.
            if (r._model != null) r._model.fireTableDataChanged();
        }
    }
    
//--------------------------------------------------------------
//  TabularReport
//--------------------------------------------------------------
    private _TabularTableModel _model;
    private TabularSchema.ReportType _type;

    protected TabularReport() {
    }
    
    public TabularReport(Session session, SimpleDate date, Game game, String subgame) { 
        super(session, date, game, subgame); 
        // Reuses the shared type for this game and subgame, or creates one, so reports of the same
        // kind share one column list.
        _type = TabularSchema.get().getOrMakeReportType(game.getID(), subgame);
    }

    public TabularSchema.ReportType getReportType() {
        return _type;
    }

//--------------------------------------------------------------
//  addColumn
//  Add column to the report type unless it already exists
//--------------------------------------------------------------
    public TabularSchema.Column addColumn(String ident, String title, Class type) {
        TabularSchema.Column column = getReportType().getColumn(ident);
        // An existing column is returned unchanged, even if the title or type passed in differ.
        if (column != null) return column;
        column = getReportType().addColumn(ident, title, type);
        return column;
    }

//--------------------------------------------------------------
//  addTrial
//--------------------------------------------------------------
    public Trial addTrial(String[] idents, Object[] values) {
        Trial t = new Trial(this);
        for (int i=0; i<idents.length; i++) {
            // Values are paired with identifiers by position; values must be at least as long as
            // idents.
            t.put(idents[i], values[i]);
        }
        addTrial(t);
        return t;
    }
    
    public void addTrial(com.taltevex.clientmanager.model.Trial t) {
        int i;
        synchronized (this) {
            // The index is read under the same lock as the insertion so it names the row just
            // added; the event is fired after the lock is released.
            super.addTrial(t);
            i = getTrials().indexOf(t);
        }
        if (_model != null) _model.fireTableRowsInserted(i, i);
    }

//--------------------------------------------------------------
//  removeTrial
//--------------------------------------------------------------
    public void removeTrial(com.taltevex.clientmanager.model.Trial t) {
        int i;
        synchronized (this) {
            // The row index must be taken before removal; the event is sent only when the trial
            // was present.
            i = getTrials().indexOf(t);
            if (i >= 0) super.removeTrial(t);
        }
        if (i >= 0 && _model != null) _model.fireTableRowsDeleted(i,i);
    }

//--------------------------------------------------------------
//  computeAverage
//--------------------------------------------------------------
    public synchronized double computeAverage(String columnID) {
        Iterator i = trialIterator();
        double sum = 0.0;
        int numValues = 0;
        while (i.hasNext()) {
            Trial t = (Trial) i.next();
            
            Object value = t.get(columnID);
            // Missing and non-numeric values are skipped. Example: values 2, 4 and "x" average to
            // 3.0, and a column with no numbers gives 0.0.
            if (value instanceof Number) {
                Number number = (Number) t.get(columnID);
                if (number == null) continue;
                sum += number.doubleValue();
                numValues++;
            }
        }
        return numValues == 0 ? 0.0 : sum / numValues;
    }

//--------------------------------------------------------------
//  distinctValues
//--------------------------------------------------------------
    public synchronized SortedSet distinctValues(String columnID) {
        // The values come back in natural order, and values that compare as equal appear once.
        TreeSet values = new TreeSet();
        Iterator i = trialIterator();
        while (i.hasNext()) {
            Trial t = (Trial) i.next();
            // The TreeSet needs mutually comparable values; mixed types will throw, and missing
            // values are skipped.
            Object value = t.get(columnID);
            if (value != null) values.add(value);
        }
        return values;
    }
    
//--------------------------------------------------------------
//  createExporter
//  Return object that can export this report.
//--------------------------------------------------------------
    public ReportExporter createExporter() {
        return new TabularExporter(this);
    }

//--------------------------------------------------------------
//  createView
//--------------------------------------------------------------
    public ReportView createView() {
        return new TabularView(this);
    }

//--------------------------------------------------------------
//  getModel
//--------------------------------------------------------------
    public synchronized TableModel getModel() {
        // Created on first call; from then on trial changes and schema changes reach it.
        if (_model == null) _model = new _TabularTableModel();
        return _model;
    }

//--------------------------------------------------------------
//  ObjectData
//--------------------------------------------------------------
    public void loadData(ObjectData data) {
        super.loadData(data);
        
        // A saved type is preferred; otherwise one is built from a saved column array.
        TabularSchema.ReportType type = (TabularSchema.ReportType) data.get("type", TabularSchema.ReportType.class, null);
        if (type == null) {
            Object[] columns = (Object[]) data.getNonNull("columns", Object[].class, new Object[0]);
            type = new TabularSchema.ReportType(getGame().getID(), getSubgameName());
            for (int i=0; i<columns.length; i++) {
                if (columns[i] instanceof TabularSchema.Column) {
                    // Each column is copied before being added to the new type.
                    type.addColumn(new TabularSchema.Column((TabularSchema.Column) columns[i]));
                }
            }
        }
        
        // The report uses the type the shared schema returns from the merge, not the loaded
        // instance.
        _type = TabularSchema.get().mergeReportType(type);
    }
    
    public void saveData(ObjectData data) {
        super.saveData(data);
        data.put("type", _type);
    }

//--------------------------------------------------------------
//  _TabularTableModel
//--------------------------------------------------------------
    private class _TabularTableModel extends AbstractTableModel {

        /**
         * Snapshot of the visible columns, refreshed whenever the report type changes.
         */
        private TabularSchema.Column[] _columns;
    
        _TabularTableModel() {
            _columns = _type.getVisibleColumns();
            _type.addTypeListener(new TabularSchema.TypeListener() {
                public void typeChanged(TabularSchema.ReportType t) {
                    _columns = _type.getVisibleColumns();
                    // A change to the column set redraws the table structure, not just its data.
                    fireTableStructureChanged();
                }
            });
        }
        
        public int getColumnCount() {
            return _columns.length;
        }
        
        public int getRowCount() {
            // Rows are read from the trial list on each call, so they follow it without a copy.
            return getTrials().size();
        }
        
        public String getColumnName(int index) {
            return _columns[index].getTitle();
        }
        
        public Class getColumnClass(int index) {
            return _columns[index].getType();
        }
        
        public Object getValueAt(int row, int col) {
            // The row index maps straight to the trial's position in the report's list.
            Trial t = (Trial) getTrials().get(row);
            return t.get(_columns[col].getIdentifier());
        }
    }

} // class TabularReport
