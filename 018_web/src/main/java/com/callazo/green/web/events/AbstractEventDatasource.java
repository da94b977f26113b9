/*
 * Edits and queries the type and source limit lists and the parameter tables of an event
 * configuration node, and builds the dataset tables the client edits them through. The constructor
 * resolves two locations from the browser session: treeLocation for the tree and realLocation for
 * the node that holds the data. On an add, addRowCallback first has the subclass store the row's
 * own parameters and return the new node. It then applies each inner-table change set under that
 * node, resetting the matching use flag and audit-logging the new list. The static helpers turn
 * comma-separated alarm source and type query parameters into id sets.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.DataSourceAuditLog;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.XmlChange;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public abstract class AbstractEventDatasource extends AbstractDataSource {

    /**
     * Each types or sources edit logs its whole new list here as one comma-joined value change,
     * keyed by the list's reference name.
     */
    DataSourceAuditLog auditLog = new DataSourceAuditLog();

    protected PrimitiveAssociator primAssociator = null;
    protected CoreNode treeLocation = null;
    protected CoreNode realLocation = null;

    /**
     * When the associator is not healthy, both locations stay null. When resolving them throws,
     * the fault is logged and the locations keep whatever was assigned before the failure.
     */
    public AbstractEventDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
        super(dataDefinitionTemplate, primAssociator);
        this.primAssociator = primAssociator;
        if(primAssociator.isHealthy()) {
            CoreDataSession cds = primAssociator.getCoreDataSession();
            WebBrowserSession wbs = (WebBrowserSession) cds.getUserSession();
            Location location = wbs.getLocationObject();
            try {
                treeLocation = location.getEvaluatedTreeLocation(cds);
                realLocation = treeLocation;

                // For node types 500 and 309 the real location is the node of the same
                // reference name under Equipment, and the tree location is repointed to ~equipment
                if(treeLocation.getNodeType() == 500 || treeLocation.getNodeType() == 309) {
                    String pathToAlertUnderEquip = "~equipment";
                    // realLocation becomes the sibling of the same reference name under
                    // ~equipment, while treeLocation moves to ~equipment itself.
                    realLocation = treeLocation.evalToNode("~equipment/" + treeLocation.getReferenceName());
                    treeLocation = treeLocation.evalToNode(pathToAlertUnderEquip);
                } else if(treeLocation.isInEquipment()) {
                    // Other nodes inside equipment show the ~equipment tree, but realLocation
                    // keeps the original node.
                    treeLocation = treeLocation.evalToNode("~equipment");
                }
            } catch (Exception e) {
                CJProduct.logFault("Error getting tree location in " + getDatasourceId(), e);
            }
        }
    }

    /**
     * Returns null instead of a row. Any failure is wrapped in a callback exception with an empty
     * message, so the add transaction is reported as failed.
     */
    @Override
    public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction,
                                                 HierarchicalDatasetTable parentTable)
            throws AbstractDataSourceCallbackException {
        CoreNode parent = null;
        try {
            // This must run first, since the inner tables are written under the node it returns.
            parent = addParameterData(atomicAddTransaction);
            // no errors raised, go hunting for the inner tables, if any
            handleInnerTables(atomicAddTransaction, parent);
        } catch (Exception e) {
            // mark the transaction as a failure!
            throw new AbstractDataSourceCallbackException("", e);
        }

        return null;
    }

    // Adds the parameter data of the transaction and returns the node it was added to
    protected abstract CoreNode addParameterData(OperationAdd atomicAddTransaction)
            throws InvalidLocationException, CoreExpressionException;

    /**
     * Expects a limit_to_types or limit_to_sources list node. It adds an empty clone row template
     * ("tc" for types, "sc" otherwise) for client-side adds, then one row per child.
     */
    protected void buildInnerTables(CoreNode location, HierarchicalDatasetTable table) {

        HierarchicalDatasetRow hdr = null;
        HierarchicalDatasetCell cell = null;
        Iterator items = location.getChildren().iterator();

        boolean isTypeParameter = location.getReferenceName().equalsIgnoreCase("limit_to_types");
        if(isTypeParameter)
            hdr = table.createCloneRow("tc");
        else
            hdr = table.createCloneRow("sc");
        cell = getDatasourceHds().createCell("value");
        hdr.append(cell);
        table.appendClone(hdr);

        while(items.hasNext()) {
            CoreNode node = (CoreNode) items.next();
            // Row ids end in "_" plus the child's reference name, for example "x42_abc" under a
            // parent with dbid 42. The delete handlers take the text after the last underscore to
            // find the child again.
            hdr = table.createRow("x" + location.getParent().getDbid() + "_" + node.getReferenceName());
            cell = getDatasourceHds().createCell("value");
            if(isTypeParameter) {
                // Type rows show the category path with its prefix stripped, plus a name cell
                // holding the category's display name. The name cell goes in before the value
                // cell.
                cell.setValue(getTypeCellValue(node));
                HierarchicalDatasetCell nameCell = getDatasourceHds().createCell("name").setValue(getTypeNameCellValue(node));
                hdr.append(nameCell);
            } else
                cell.setValue(getSourceCellValue(node));
            hdr.append(cell);
            table.append(hdr);
        }
    }

    /**
     * Gives a new row two empty inner tables, "types" and "sources". Each holds only a clone row
     * template with a single value cell, so the client can add entries before any exist.
     */
    protected void buildInnerCloneTables(HierarchicalDatasetRow hdr) {
        HierarchicalDatasetTable types = null;
        HierarchicalDatasetTable sources = null;

        // define and flesh out the inner tables
        // The table data structure:
        //  HierarchicalDatasetTable "types"
        //      HierarchicalDatasetRow clone "tc"
        //          HierarchicalDatasetCell "value"
        //  HierarchicalDatasetTable "sources"
        //      HierarchicalDatasetRow clone "sc"
        //          HierarchicalDatasetCell "value"

        // build out the "types" (allowed alarm types) inner table with clone row
        types = getDatasourceHds().createTable();
        types.setId("types");

        // build out the "sources" (limited sources) inner table with clone row
        sources = getDatasourceHds().createTable();
        sources.setId("sources");

        HierarchicalDatasetRow innerHdr = null;
        HierarchicalDatasetCell cell = null;

        innerHdr = types.createCloneRow("tc");
        cell = getDatasourceHds().createCell("value");
        innerHdr.append(cell);
        types.appendClone(innerHdr);

        innerHdr = sources.createCloneRow("sc");
        cell = getDatasourceHds().createCell("value");
        innerHdr.append(cell);
        sources.appendClone(innerHdr);

        // add the two inner tables to the given row
        hdr.append(types);
        hdr.append(sources);
    }

    // convenience method to get the inner tables during "add event config" operation
    protected void handleInnerTables(XmlChange xmlChange, CoreNode parent) throws CoreDatabaseException, CJDataValueException {
        XmlChangeSet[] addedSets = xmlChange.getLinearTableList();
        for (int x = 0; x < addedSets.length; x++) {
            XmlChangeSet changeSet = addedSets[x];
            if(changeSet.getTableId().equals("types")) {
                boolean somethingChanged = false;

                // getExpectedChild is used, so the parent must already have the limit_to_types
                // child that addParameterData is expected to create.
                CoreNode types = parent.getExpectedChild("limit_to_types");
                Iterator changes = changeSet.getLinearChangeListIterator();
                while(changes.hasNext()) {
                    XmlChange change = (XmlChange) changes.next();
                    // iterate the table parameters
                    if(handleTypesData(change, types)) {
                        somethingChanged = true;
                    }
                }

                if(somethingChanged) {
                    // The use flag follows the list after the edits: it becomes false once the
                    // last entry is deleted, and true while any remain.
                    parent.getExpectedChild("use_limit_to_types").setBooleanAttribute(CoreNode.VALUE, types.hasChildren());
                    doInnerAuditLog(types, false);
                }
            } else if(changeSet.getTableId().equals("sources")) {
                boolean somethingChanged = false;

                CoreNode sources = parent.getExpectedChild("limit_to_sources");
                Iterator changes = changeSet.getLinearChangeListIterator();
                while(changes.hasNext()) {
                    XmlChange change = (XmlChange) changes.next();
                    // iterate the table parameters
                    if(handleSourcesData(change, sources)) {
                        somethingChanged = true;
                    }
                }

                if(somethingChanged) {
                    parent.getExpectedChild("use_limit_to_sources").setBooleanAttribute(CoreNode.VALUE, sources.hasChildren());
                    doInnerAuditLog(sources, true);
                }
            } else {
                // general parameter table handler
                Iterator changes = changeSet.getLinearChangeListIterator();
                while (changes.hasNext()) {
                    XmlChange change = (XmlChange) changes.next();
                    // Looked up again for each change, inside the loop.
                    CoreNode parameters = parent.getExpectedChild("parameters");
                    CoreNode node = parameters.getExpectedChild(changeSet.getTableId());
                    if (change.getAction().equalsIgnoreCase("added")) {
                        XmlChangeValue[] changeValues = change.getLinearValueList();
                        if (changeValues.length > 0) {
                            // An added row creates one new child and fills only primitives the new
                            // child already has. Values whose id matches no child are skipped.
                            CoreNode newSource = node.createNewChild();
                            for (int y = 0; y < changeValues.length; y++) {
                                XmlChangeValue changeValue = changeValues[y];
                                if (newSource.hasChild(changeValue.getPrimitiveId())) {
                                    CoreNode child = newSource.getExpectedChild(changeValue.getPrimitiveId());
                                    // Children of node type 3 store the value in their TARGET
                                    // attribute, and all others as their value string.
                                    if (child.getNodeType() == 3) {
                                        child.setAttribute(CoreNode.TARGET, changeValue.getPrimitiveValue());
                                    } else {
                                        child.setValueString(changeValue.getPrimitiveValue());
                                    }
                                }
                            }
                        }
                    } else if(change.getAction().equalsIgnoreCase("deleted")) {
                        // remove the child
                        int underbar = change.getId().lastIndexOf('_');
                        node.getExpectedChild(change.getId().substring(underbar + 1))
                            .delete();
                    } else { // update in place
                        int underbar = change.getId().lastIndexOf('_');
                        // each table row in this instance represents a child node on the object source
                        XmlChangeValue[] changeValues = change.getLinearValueList();
                        if(changeValues.length > 0) {
                            CoreNode newSource = node.getExpectedChild(change.getId().substring(underbar + 1));
                            for (int y = 0; y < changeValues.length; y++) {
                                XmlChangeValue changeValue = changeValues[y];
                                if (newSource.hasChild(changeValue.getPrimitiveId())) {
                                    CoreNode child = newSource.getExpectedChild(changeValue.getPrimitiveId());
                                    if (child.getNodeType() == 3) {
                                        child.setAttribute(CoreNode.TARGET, changeValue.getPrimitiveValue());
                                    } else {
                                        child.setValueString(changeValue.getPrimitiveValue());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // log type or source changes
    private void doInnerAuditLog(CoreNode parent, boolean isSource) {
        // input parameter string buffer
        StringBuffer listValue = new StringBuffer();

        Iterator iterator = parent.getSortedChildren().iterator();
        CoreNode coreNode;
        while(iterator.hasNext()) {
            coreNode = (CoreNode) iterator.next();
            // get the value of the table
            if(isSource)
                listValue.append(getSourceCellValue(coreNode));
            else
                listValue.append(getTypeCellValue(coreNode));

            if(iterator.hasNext()) { // something left to do!...
                listValue.append(", ");
            }
        }
        // now, mark it
        if(isSource)
            auditLog.logValueChange("limit_to_sources", listValue.toString());
        else
            auditLog.logValueChange("limit_to_types", listValue.toString());
    }

    /**
     * Every value in an added change becomes its own new child, holding the raw value string.
     * Actions other than added and deleted change nothing and return false.
     */
    protected boolean handleSourcesData(XmlChange xmlChange, CoreNode sources) throws CJDataValueException, CoreDatabaseException {
        boolean somethingChanged = false;
        if (xmlChange.getAction().equalsIgnoreCase("added")) {
            XmlChangeValue[] changeValues = xmlChange.getLinearValueList();
            for (int x = 0; x < changeValues.length; x++) {
                XmlChangeValue change = changeValues[x];
                CoreNode newSource = sources.createNewChild();
                newSource.setValueString(change.getPrimitiveValue());
                somethingChanged = true;
            }
        } else if(xmlChange.getAction().equalsIgnoreCase("deleted")) {
            // remove the child
            int underbar = xmlChange.getId().lastIndexOf('_');
            sources.getExpectedChild(xmlChange.getId().substring(underbar + 1))
                .delete();
            somethingChanged = true;
        }
        return somethingChanged;
    }

    /**
     * Works like handleSourcesData, except each added value is stored as a category reference
     * through setTypeCellValue.
     */
    protected boolean handleTypesData(XmlChange xmlChange, CoreNode types) throws CJDataValueException, CoreDatabaseException {
        boolean somethingChanged = false;
        if (xmlChange.getAction().equalsIgnoreCase("added")) {
            XmlChangeValue[] changeValues = xmlChange.getLinearValueList();
            for (int x = 0; x < changeValues.length; x++) {
                XmlChangeValue change = changeValues[x];
                CoreNode newType = types.createNewChild();
                setTypeCellValue(newType, change.getPrimitiveValue());
                somethingChanged = true;
            }
        } else if(xmlChange.getAction().equalsIgnoreCase("deleted")) {
            // remove the child
            int underbar = xmlChange.getId().lastIndexOf('_');
            types.getExpectedChild(xmlChange.getId().substring(underbar + 1))
                .delete();
            somethingChanged = true;
        }
        return somethingChanged;
    }


    //  these need to handle cell values from different column types
    private String getTypeCellValue(CoreNode node) {
        // Inverse of setTypeCellValue: it drops the EVENT_CATEGORIES path and its slash from the
        // stored target. The target must begin with that prefix, or the offset is wrong.
        return node.getAttribute(CoreNode.TARGET).substring((RefName.EVENT_CATEGORIES + "/").length());
    }
    private void setTypeCellValue(CoreNode node, String value) throws CJDataValueException {
        // Stores value v as the target EVENT_CATEGORIES + "/v".
        node.setAttribute(CoreNode.TARGET, RefName.EVENT_CATEGORIES + "/" + value);
    }

    private String getSourceCellValue(CoreNode node) {
        return node.getValueString();
    }

    private String getTypeNameCellValue(CoreNode node) {
        CoreNode category = null;
        try {
            // The target is evaluated relative to the entry node. If it does not evaluate, the
            // name cell gets null.
            category = node.evalToNode(node.getAttribute(CoreNode.TARGET));
            return category.getDisplayName();
        } catch (CoreExpressionException e) {
            return null;
        }
    }

    // for rows with inner tables, we need to changed inner table values to the parent that it's associated to
    protected CoreNode getActiveNode(HierarchicalDatasetRow currentRow, CoreNode currentNode) throws CoreExpressionException {

        CoreNode changedNode = null;
        try { // inner table?
            HierarchicalDatasetCell cell = currentRow.getCell("full_path");
            changedNode = currentNode.evalToNode(cell.getValue());
        } catch (CellNotFoundException e) { // use the currentNode for baseline
            changedNode = currentNode;
        }
        return changedNode;
    }

    /**
     * Returns null, meaning no explicit list, when alarmSourceId_allSelected is present with any
     * value other than "false" and needsFullList is false. Otherwise it returns the set of source
     * ids.
     */
    public static Collection getAlarmSourceIds(QueryParameters qparms, boolean needsFullList) {

        HashSet sources = null;
        // do we have to get the full list of sources?
        QueryParameter qParamSourceAllSelected = qparms.getParameter("alarmSourceId_allSelected");
        // if there is no all_selected parameter or its value is false then this query does not represent
        // a request for the majority of values, so build the direct query.
        if(needsFullList || qParamSourceAllSelected == null || "false".equalsIgnoreCase(qParamSourceAllSelected.getValue())) {
            sources = new HashSet();

            QueryParameter[] qParmsArray = qparms.getParameters("alarmSourceId");
            for (int i=0; i<qParmsArray.length; i++) {
                // Each alarmSourceId parameter may carry several comma-separated ids. Each id is
                // replaced by the name getSourceByID gives for it, or kept as is when that is
                // null. The set drops duplicates, so "a,b,a" adds two entries.
                StringTokenizer st = new StringTokenizer(qParmsArray[i].getValue(),",");
                while(st.hasMoreTokens()) {
                    String src = st.nextToken();
                    String srcName = AlarmSourceDatasource.getSourceByID(src);
                    if(srcName != null) {
                        sources.add(srcName);
                    } else {
                        sources.add(src);
                    }
                }
            }
        }
        return sources;
    }

    public static Collection getAlarmSourceIds(QueryParameters qparms) {
        return getAlarmSourceIds(qparms, false);
    }

    /**
     * Same null rule as getAlarmSourceIds, keyed on alarmTypeId_allSelected. Type tokens are added
     * as given, with no lookup.
     */
    public static Collection getAlarmTypeIds(QueryParameters qparms, boolean needsFullList) {
        HashSet types = null;
        // do we have to get the full list of types?
        QueryParameter qParamTypeAllSelected = qparms.getParameter("alarmTypeId_allSelected");
        // if there is no all_selected parameter or its value is false then this query does not represent
        // a request for the majority of values, so build the direct query.
        if(needsFullList || qParamTypeAllSelected == null || "false".equalsIgnoreCase(qParamTypeAllSelected.getValue())) {
            types = new HashSet();

            QueryParameter[] qParmsArray = qparms.getParameters("alarmTypeId");
            for (int i=0; i<qParmsArray.length; i++) {
                StringTokenizer st = new StringTokenizer(qParmsArray[i].getValue(),",");
                while(st.hasMoreTokens()) {
                    types.add(st.nextToken());
                }
            }
        }
        return types;
    }

    public static Collection getAlarmTypeIds(QueryParameters qparms) {
        return getAlarmTypeIds(qparms, false);
    }



}
