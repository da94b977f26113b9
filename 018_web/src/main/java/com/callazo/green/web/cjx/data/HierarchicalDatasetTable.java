package com.callazo.green.web.cjx.data;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.tree.AbstractElement;
import org.dom4j.util.UserDataElement;
import org.jaxen.SimpleVariableContext;

/**
 * The HierarchicalDatasetTable class provides a set of builder methods for organizing a collection of rows (HDS row
 * Objects) into a logical grouping within the DOM (document object model) of a HierarchicalDataset Object. The table
 * holds a clone element for clone rows and a data element for its data rows.
 *
 */

@SuppressWarnings("unchecked")
public class HierarchicalDatasetTable extends HierarchicalDatasetNode {
    private static final CJTrace trace = new CJTrace(HierarchicalDatasetTable.class);

    /**
     * The following are defined as direct element nodes owned by the 'table'. We want to be able to perform XPATH calls to
     * it's nested children.
     */
    AbstractElement cloneElement;
    AbstractElement dataElement;

    /**
     * Direction used by sort() until one of the setters changes it.
     */
    InternalRowComparator.SortOrder currentSortOrder = InternalRowComparator.SortOrder.ascending;
    /**
     * Registered comparators by value id; registering the same id again replaces the earlier one.
     */
    Map<String, Comparator> valueIdToClassMap = new HashMap<String, Comparator>();
    /**
     * Active sort keys in priority order; every setCurrentSort or addCurrentSort call empties it
     * first.
     */
    List<InternalRowComparator.ComparatorEntry> currentOrderedValueComparators = new ArrayList<InternalRowComparator.ComparatorEntry>();
    String indexedColumn;


    //
    // constructor...
    //

    protected HierarchicalDatasetTable(HierarchicalDataset owner) {
        super(owner, HierarchicalDatasetDescriptor.TABLE_ELEMENT.toString());

        // The table element always holds two children in this order: the clone container, then the
        // data container. Lookups, counting and sorting use only the data container, so clone rows
        // are never found, counted or sorted by them.
        cloneElement = new UserDataElement(HierarchicalDatasetDescriptor.CLONE_ELEMENT.toString());
        domElement.add(cloneElement);
        dataElement = new UserDataElement(HierarchicalDatasetDescriptor.DATA_ELEMENT.toString());
        domElement.add(dataElement);
    }

    //
    // public builder methods...
    //

    /**
     * A public builder method used to insert the parameter row Object reference into this table Object (in the
     * HierarchicalDataset Object dom element). This method causes the parameter row Object to be added the end (insertion
     * order) of any other rows previously appended into this table.
     *
     * @param aRow A reference to a pre-built HierarchicalDatasetRow object. Appended to the end of the current table.
     */
    public void append(HierarchicalDatasetRow aRow) {

        // The new row's sibling becomes the id of the current last data row, so each row names its
        // predecessor. Example: appending A, B, C gives B sibling A and C sibling B; the first row
        // gets no sibling.
        List<Element> rows = dataElement.elements();
        if (rows.size() > 0) {
            //get the last element
            String sibId = rows.get(rows.size() - 1).attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
            aRow.setSibling(sibId);
        }
        // The sibling has to be read before this add, otherwise the last row would be the new row
        // and it would name itself.
        dataElement.add(aRow.getElement());
    }

    public void appendClone(HierarchicalDatasetRow aRow) {
        // Clone rows get no sibling link and are kept apart from the data rows.
        cloneElement.add(aRow.getElement());
    }

    /**
     * Insert the second parameter Object into the current list hierarchy context. The value of the second parameter 'cell'
     * Object will be added 'after' the first parameter 'cell' Object.
     *
     * @param appendAfterMe A reference to a pre-built HierarchicalDatasetCell Object.
     * @param appendMe      A reference to a pre-built HierarchicalDatasetCell Object.
     */
    public void appendAfter(HierarchicalDatasetCell appendAfterMe, HierarchicalDatasetCell appendMe) {
        super.appendAfter(appendAfterMe, appendMe);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public void setId(String id) {
        domElement.addAttribute(HierarchicalDatasetDescriptor.ID_ATTR.toString(), id);
    }


    public String getId() {
        return domElement.attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
    }

    public String getIndexedColumn() {
        return indexedColumn;
    }

    public void setIndexedColumn(String indexedColumn) {
        this.indexedColumn = indexedColumn;
    }

    public boolean hasIndexedColumn() {
        return indexedColumn != null;
    }

    /**
     * Returns the table's cloneElement
     *
     * @return the element holding the clone rows
     */
    public AbstractElement getCloneElement() {
        return cloneElement;
    }

    /**
     * Returns the table's dataElement
     *
     * @return the element holding the data rows
     */
    public AbstractElement getDataElement() {
        return dataElement;
    }

    public void setCurrentSortOrderAscending() {
        setCurrentSortOrder(InternalRowComparator.SortOrder.ascending);
    }

    public void setCurrentSortOrderDescending() {
        setCurrentSortOrder(InternalRowComparator.SortOrder.descending);
    }

    public void setCurrentSortOrder(InternalRowComparator.SortOrder currentSortOrder) {
        this.currentSortOrder = currentSortOrder;
    }

    public HierarchicalDatasetRow createRow(String rowId) {
        // The owning dataset builds the row; it is not part of this table until append is called.
        return owner.createRow(rowId);
    }

    /**
     * Creates a row which is meant to replicate the values of the row
     * it is cloning.
     *
     * @param cloneRowId the clone id of the new row
     * @return the created clone row
     */
    public HierarchicalDatasetRow createCloneRow(String cloneRowId) {
        return owner.createCloneRow(cloneRowId);
    }

    public HierarchicalDatasetRow findHdsRow(String rowId) {
        // A null id finds nothing. Ids compare case-sensitively, unlike
        // HierarchicalDatasetRow.getCell, and only direct data rows are searched, so rows inside
        // nested tables are not.
        if (rowId != null) {
            List<Element> elements = this.dataElement.elements();
            for (Element element : elements) {
                String id = element.attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
                if (rowId.equals(id)) {
                    return (HierarchicalDatasetRow) element.getData();
                }
            }
        }
        return null;
    }

    public HierarchicalDatasetRow findHdsRowByValue(String valueId, String text) {
        if (text == null) {
            return null;
        }

        // Relative to the data container: a value child of a direct row whose id equals valueId
        // and which has a text node equal to text, both compared exactly. A null valueId is bound
        // as "null".
        String xpathStrExpression = HierarchicalDatasetDescriptor.ROW_ELEMENT + "/"
                + HierarchicalDatasetDescriptor.VALUE_ELEMENT + "[@id=$valueId and text()=$text]";
        // the values are bound as XPath variables so they cannot alter the expression
        SimpleVariableContext variables = new SimpleVariableContext();
        variables.setVariableValue("valueId", String.valueOf(valueId));
        variables.setVariableValue("text", text);

        // Traverse the single XPATH expression defined above in order to get the parent value element node...
        Element cellElement = getSingleNodeByXpath(xpathStrExpression, variables);
        if (cellElement == null) {
            // if a cell cannot be found by the caller's parameters, return null...
            return null;
        }
        Element rowElement = cellElement.getParent();
        // The parent of the matched cell is its row element.
        return rowElement != null ? (HierarchicalDatasetRow) rowElement.getData() : null;
    }

    public HierarchicalDatasetRow findHdsRowByPosition(int position) {
        List elementList = dataElement.elements();
        // Position is a zero-based index in the current row order; an index outside 0..size-1
        // throws IndexOutOfBoundsException.
        Element rowElement = (Element)elementList.get(position);
        return (HierarchicalDatasetRow)rowElement.getData();
    }

    private Element getSingleNodeByXpath(final String xpathExpr, SimpleVariableContext variables) {
        XPath xpathSelector = DocumentHelper.createXPath(xpathExpr, variables);
        return (Element) xpathSelector.selectSingleNode(dataElement);
    }

    public void sort() {
        // With no active sort keys nothing changes, not even the move of deleted rows to the end.
        if (currentOrderedValueComparators.size() > 0) {
            // content() is the element's live child list, so sorting it reorders the rows in the
            // DOM. Every node in it must be a row element, since the comparator casts each one.
            // Collections.sort is stable, so rows that compare equal keep their previous order.
            Collections.sort(dataElement.content(), new InternalRowComparator(this, currentOrderedValueComparators, currentSortOrder));
            String prev = null;
            for (Iterator iterator = dataElement.content().iterator(); iterator.hasNext(); ) {
                //update the sibling attribute to reflect the new row order
                Element nextNode = (Element) iterator.next();
                // For the first row prev is null, which makes dom4j drop its sibling attribute.
                // Example: after sorting to C, A, B, C has no sibling, A names C and B names A.
                nextNode.addAttribute(HierarchicalDatasetDescriptor.SIBLING_ATTR.toString(), prev);
                prev = nextNode.attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
            }
        }
    }

    public void addSorter(String valueId, String classNamePath) {

        try {
            // The class needs an accessible no-argument constructor. Lookup or construction
            // failures are only traced and leave no mapping, so a later setCurrentSort skips that
            // value id. A class that is not a Comparator fails the cast with a ClassCastException,
            // which is not caught here.
            Class comparatorClass = Class.forName(classNamePath);
            Object comparatorInstance = comparatorClass.newInstance();
            valueIdToClassMap.put(valueId, (Comparator) comparatorInstance);
        } catch (ClassNotFoundException e) {
            if (trace.general) {
                trace.error("Failed to add a sorter mapping - valueId=[" + valueId + "] classNamePath=[" + classNamePath + "]", e);
            }
        } catch (IllegalAccessException e) {
            if (trace.general) {
                trace.error("Failed to add a sorter mapping - valueId=[" + valueId + "] classNamePath=[" + classNamePath + "]", e);
            }
        } catch (InstantiationException e) {
            if (trace.general) {
                trace.error("Failed to add a sorter mapping - valueId=[" + valueId + "] classNamePath=[" + classNamePath + "]", e);
            }
        }
    }

    public void addSorter(String valueId, Comparator comparitor) {
        valueIdToClassMap.put(valueId, comparitor);
    }

    public void setCurrentSort(String valueId) {
        // Clearing first means an unregistered id leaves no active key, which makes sort() a
        // no-op.
        currentOrderedValueComparators.clear();
        if (valueIdToClassMap.get(valueId) != null) {
            currentOrderedValueComparators.add(
                    new InternalRowComparator.ComparatorEntry(valueId, (Comparator<HierarchicalDatasetCell>) valueIdToClassMap.get(valueId)));
        }
    }

    public void setCurrentSort(String[] valueIds) {
        currentOrderedValueComparators.clear();
        // Array order sets key priority; ids with no registered comparator are skipped.
        for (int i = 0; i < valueIds.length; i++) {
            String valueId = valueIds[i];
            if (valueIdToClassMap.get(valueId) != null) {
                currentOrderedValueComparators.add(
                        new InternalRowComparator.ComparatorEntry(valueId, (Comparator<HierarchicalDatasetCell>) valueIdToClassMap.get(valueId)));
            }
        }
    }

    public void addCurrentSort(QueryParameters parms) {
        // At least one command parameter must be present. Only the first one's value_id entries
        // are read, in order, and ids without a comparator are skipped.
        QueryParameter[] sortParms = parms.getParameters("command");
        QueryParameter[] valueIdParms = sortParms[0].getParameters("value_id");
        currentOrderedValueComparators.clear();
        for (int i = 0; i < valueIdParms.length; i++) {
            QueryParameter valueIdParm = valueIdParms[i];
            String valueId = valueIdParm.getValue();
            if (valueIdToClassMap.get(valueId) != null) {
                InternalRowComparator.ComparatorEntry entry = new InternalRowComparator.ComparatorEntry(valueId,
                        (Comparator<HierarchicalDatasetCell>) valueIdToClassMap.get(valueId));
                currentOrderedValueComparators.add(entry);
            }
        }
    }

    public int rowCount() {
        // Counts only row-named children of the data container; clone rows are not included.
        return dataElement.elements(HierarchicalDatasetDescriptor.ROW_ELEMENT.toString()).size();
    }
}
