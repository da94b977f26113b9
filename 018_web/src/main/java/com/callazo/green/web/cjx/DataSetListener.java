package com.callazo.green.web.cjx;

import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;

/**
 * Carries out the row changes a page sends for a data set (see HierarchicalDataset.applyChanges).
 */
public interface DataSetListener {

    /**
     * @return the new row to append to the table, or null if none is to be appended (the
     *         listener appended it itself, or refused it)
     */
    HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable)
            throws AbstractDataSourceCallbackException;

    /**
     * @return whether the row is to be removed from the data set
     */
    boolean deleteRowCallback(OperationDelete atomicDeleteTransaction, HierarchicalDatasetRow currentRow)
            throws AbstractDataSourceCallbackException;

    /**
     * @return whether the row's cells are to take the changed values
     */
    boolean updateRowCallback(OperationUpdate atomicUpdateTransaction, HierarchicalDatasetRow currentRow)
            throws AbstractDataSourceCallbackException;

    /**
     * Told when all the changes of a set have been carried out; nothing by default.
     */
    default void changesCompleteCallback(XmlChangeSet changesApplied, HierarchicalDatasetTable table) {
    }
}
