/*
 * Adapts a sortable, filterable list of AbstractDisplayedFieldUIEditor rows to a Swing table. Each
 * cell value is the row editor's UI component for that column, and each header is the localized
 * text for its entry in columnKeys. Edits arrive as strings through setValueAt, which sends them
 * to a choice selection or to the component's displayed field and then refreshes the component.
 * For import, setColumnsAs must run first to fill columnIndexMap from the imported header names;
 * setRowValues then uses anchorValues to find the target row and writes the other mapped columns.
 * insertRow, removeRow, filter, update and fieldChanged notify table listeners, while sort, moveUp
 * and moveDown fire no event here.
 */
package com.callazo.logicbuilder.userinterface.pmt.table;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.table.TableData;
import com.callazo.green.toolscommon.utility.foundation.FilterableList;
import com.callazo.green.toolscommon.utility.foundation.SortableFilterableList;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponentChangeListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class TableModel extends AbstractTableModel implements DisplayedFieldUIComponentChangeListener, TableData {
    /**
     * Row indexes given to this model are passed to this list unchanged, so they are positions in
     * its current filtered and sorted order.
     */
    protected SortableFilterableList<AbstractDisplayedFieldUIEditor> propertyFilterableList;
    protected LanguageInfo languageInfo;
    protected String[] columnKeys;
    /**
     * Model column indexes whose cell texts together identify a row during import. Only the
     * five-argument constructor sets them, and setRowValues needs them set.
     */
    protected int[] anchorValues;
    protected int startingColumn = 1;
    /**
     * Maps an imported column position to a model column index. setColumnsAs clears and refills it
     * on each import.
     */
    protected Map<Integer, Integer> columnIndexMap = new HashMap<Integer, Integer>();

    public TableModel(ReorderableList mappableProperties, String[] columnKeys, LanguageInfo languageInfo, boolean isSortable, int[] anchorValues) {
        initialize(mappableProperties, columnKeys, languageInfo, isSortable);
        this.anchorValues = anchorValues;
    }

    public TableModel(){
    }

    /**
     * An instance made with the no-argument constructor needs this call before any row or column
     * query, since those read the list and the keys.
     */
    public void initialize(ReorderableList mappableProperties, String[] columnKeys, LanguageInfo languageInfo, boolean isSortable){
        propertyFilterableList = new SortableFilterableList<AbstractDisplayedFieldUIEditor>(mappableProperties, isSortable);
        this.languageInfo = languageInfo;
        setColumnKeys(columnKeys);
    }

    private void setColumnKeys(String[] columnKeys) {
        this.columnKeys = columnKeys;
    }

    @Override
    public int getRowCount() {
        return propertyFilterableList.getSize();
    }

    @Override
    public int getColumnCount() {
        return columnKeys.length;
    }

    public int getRealColumnCount(){
        return getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex){
        String columnName = getRealColumnName(columnIndex);
        // Spaces become line breaks so a header can wrap, e.g. "Point Name" becomes "Point\nName";
        // getHeaderValue turns them back into spaces for export.
        return columnName.replace(' ', '\n');
    }

    public String getRealColumnName(int columnIndex){
        return languageInfo.getText(columnKeys[columnIndex]);
    }

    /**
     * A cell is editable when its UI component is enabled.
     *
     * @param rowIndex    the row whose value is to be queried
     * @param columnIndex the column whose value is to be queried
     * @return whether the cell's component is enabled
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Relies on every cell value being a DisplayedFieldUIComponent, which getValueAt supplies
        // through the row's editor.
        DisplayedFieldUIComponent uiComponent = (DisplayedFieldUIComponent) getValueAt(rowIndex, columnIndex);
        return uiComponent.getComponent().isEnabled();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        AbstractDisplayedFieldUIEditor property = propertyFilterableList.getValue(rowIndex);
        // The column index goes to the editor unchanged, so each editor's component positions must
        // line up with columnKeys.
        return property.getUIComponent(columnIndex);
    }

    public void insertRow(int index, AbstractDisplayedFieldUIEditor mappableTableProperty) {
        propertyFilterableList.insert(index, mappableTableProperty);
        fireTableRowsInserted(index, index);
    }

    public AbstractDisplayedFieldUIEditor removeRow(int rowIndex) {
        AbstractDisplayedFieldUIEditor toBeRemoved = propertyFilterableList.remove(rowIndex);
        // The removed editor is post-processed before listeners hear of the deletion.
        toBeRemoved.postProcess(false);
        fireTableRowsDeleted(rowIndex,rowIndex);
        return toBeRemoved;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // Values that are not strings are ignored.
        if (value instanceof String){
            String aValue = (String) value;
            ComparableDisplayedFieldUIComponent decorator = (ComparableDisplayedFieldUIComponent) getValueAt(rowIndex, columnIndex);
            // The cell holds a comparable wrapper, and the wrapped component decides how the text
            // is applied.
            DisplayedFieldUIComponent displayedFieldUIComponent = decorator.getRealDisplayedFieldUIComponent();
            // A choice component selects by the given text; other components set their field's
            // value. Exceptions from setValue are swallowed and the component is still updated.
            if (displayedFieldUIComponent instanceof ChoiceUIComponent)
               ((ChoiceUIComponent) displayedFieldUIComponent).setSelectedChoiceIndex(aValue);
            else{
                DisplayedField displayedField = displayedFieldUIComponent.getDisplayedField();
                if (displayedField != null)
                    try {displayedField.setValue(aValue);} catch (Exception e){}
            }
            displayedFieldUIComponent.update(); // This updates the components display fields with the new set values
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return ComparableDisplayedFieldUIComponent.class;
    }

    public AbstractDisplayedFieldUIEditor getMappableTableProperty(int viewIndex) {
        return propertyFilterableList.getValue(viewIndex);
    }

    public int getRowIndex(AbstractDisplayedFieldUIEditor property) {
        return propertyFilterableList.indexOf(property);
    }

    public void moveDown(List<AbstractDisplayedFieldUIEditor> propertiesToMove) {
        propertyFilterableList.moveDown(propertiesToMove);
    }

    public void moveUp(List<AbstractDisplayedFieldUIEditor> propertiesToMove ) {
        propertyFilterableList.moveUp(propertiesToMove);        
    }

    public String getStringValueAt(int row, int column) {
        ComparableDisplayedFieldUIComponent decorator = (ComparableDisplayedFieldUIComponent) getValueAt(row, column);
        DisplayedFieldUIComponent uiComponent = decorator.getRealDisplayedFieldUIComponent();
        String value;

        // Reads back the way setValueAt writes: the selected choice text, or else the field value.
        // Here a component that is not a choice must have a displayed field.
        if (uiComponent instanceof ChoiceUIComponent)
            value = ((ChoiceUIComponent) uiComponent).getSelectedChoiceText();
        else
            value = uiComponent.getDisplayedField().getValue();

        return value;
    }

    public List<AbstractDisplayedFieldUIEditor> getViewProperties() {
        return propertyFilterableList.getItems();
    }

    public void filter(FilterableList.Filter<AbstractDisplayedFieldUIEditor> filter) {
        propertyFilterableList.filter(filter);
        fireTableDataChanged();
    }

    public void update(ReorderableList mappableProperties) {
        propertyFilterableList.reset(mappableProperties);
        fireTableDataChanged();
    }

    public void sort(int column) {
        // No table change event is fired here.
        propertyFilterableList.sort(column);
    }

    public void fieldChanged() {
        // Someone caused a field change on a MappableTableProperty (likely causing an UI update.)
        fireTableDataChanged();
    }

    public boolean serializeHeaders() {
        return true;
    }

    public String getHeaderValue(int column) {
        String headerName = getColumnName(column);
        return headerName.replace('\n', ' ');
    }

    public int getNumberOfRows() {
        return getRowCount();
    }

    public int getNumberOfColumns() {
        return getRealColumnCount();
    }

    /**
     * Each imported header position maps to the first model column whose localized name equals it
     * exactly, and headers with no match get no entry. For example, imported ["Value","Name"]
     * against columns Name (0) and Value (1) gives {0→1, 1→0}.
     */
    public void setColumnsAs(List<String> columnValues) {
        columnIndexMap.clear();
        for (int i=0; i < columnValues.size(); i++) {
            String searchValue = columnValues.get(i);
            for (int j = 0; j < getRealColumnCount(); j++) {
                String columnName = getRealColumnName(j);
                if (searchValue.equals(columnName)){
                    columnIndexMap.put(i, j);
                    break;
                }
            }
        }
    }

    /**
     * Finds the first row whose anchor cells equal the imported anchor values in order. It then
     * writes every mapped, non-anchor, editable column of that row. Returns false only when no row
     * matched.
     */
    public boolean setRowValues(List<String> rowValues) {
        boolean didSetValues = false;
        int realRowIndex = -1;

        // Turns each anchor model column into its position in the imported row.
        int[] rowValueColumns = new int[anchorValues.length];
        for (int i = 0; i < anchorValues.length; i++){
            // An anchor column missing from the imported headers yields -1, and no row can be
            // matched.
            rowValueColumns[i] = getImportedColumnIndex(anchorValues[i]);
            if (rowValueColumns[i] < 0)
                return false;
        }

        List<String> anchorValuesList = new ArrayList<String>();
        // The trimmed imported anchor texts, in the same order as anchorValues.
        for (int column: rowValueColumns)
            anchorValuesList.add(rowValues.get(column).trim());

        List<String> foundValues = new ArrayList<String>();
        // Scans rows in their current order, and the first row whose trimmed anchor cells match
        // wins.
        for (int i = 0; i < getNumberOfRows(); i++){
            foundValues.clear();
            // Get the current value in the row
            for (int col: anchorValues) {
                String candidateValue = getStringValueAt(i, col).trim();
                foundValues.add(candidateValue);
            }
            // Matching is positional. Imported anchors ["A","B"] match only a row whose anchor
            // cells read "A","B".
            if (anchorValuesList.equals(foundValues)) {
                realRowIndex = i;
                break;
            }
        }

        if (realRowIndex >= 0) {
            // Walks imported positions. An unmapped header makes columnIndexMap.get return null,
            // and unboxing it throws; the exception is caught and printed, so that column is
            // skipped and the rest are still written.
            for (int column = 0; column < rowValues.size(); column++)
            {
                try {
                    int realCol = columnIndexMap.get(column);
                    // Anchor columns are never overwritten, and cells whose component is disabled
                    // are left alone.
                    if (isNotAnchorColumn(anchorValues, realCol) && (column >= 0) && isCellEditable(realRowIndex, realCol))
                        setValueAt(rowValues.get(column), realRowIndex, realCol);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // True once a row matched, even if no column ended up written.
            didSetValues = true;
        }
        return didSetValues;
    }

    public boolean setRowValues(List<String> rowValues, int rowNumber) {
        // rowNumber is not used; the row is always located by its anchor values.
        return setRowValues(rowValues);
    }

    /**
     * Reverse lookup in columnIndexMap, e.g. with {0→1, 1→0} model column 1 gives imported
     * position 0. If several imported headers map to the same column, the last key met in HashMap
     * iteration order wins, and -1 means no imported header maps to it.
     */
    protected int getImportedColumnIndex(int col) {
        int importedCol = -1;
        if (!columnIndexMap.isEmpty()){
            try {
                for (int colKey : columnIndexMap.keySet()) {
                    if (col == columnIndexMap.get(colKey)) {
                        importedCol = colKey;
                    }
                }
            } catch (Exception e) {importedCol = -1;}
        }
        return importedCol;
    }

    protected boolean isNotAnchorColumn(int[] anchorCols, int col) {
        // Returns false as soon as col equals any anchor column, and true for an empty anchor
        // array.
        for (int anchorCol : anchorCols)
            if (col == anchorCol) return false;
        return true;
    }

    public void update() {
        fireTableDataChanged();
    }
}
