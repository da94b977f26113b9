/*
 * Keeps a table of view files attached to a tree location in step with that location's action-set
 * file manager, both ways. Row callbacks for add, delete and update edit the file manager and
 * record the affected files, and validate later saves the manager, pushes the changes to other
 * affected locations, writes audit details and commits the session. A change watcher registered on
 * the core nodes marks rows and cells changed when the nodes change elsewhere, and hasChanged
 * reports its flag until commit or clearChanges resets it. setupAssociation must run before the
 * other methods, because it sets the tree location and file manager they read and registers the
 * first watch.
 */
package com.callazo.green.web.tools;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AbstractChangeWatcher;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.gcp.MpxPermissionHandler;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.ui.ActionSetHelper;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.coreaccess.valuebinders.Committer;
import com.callazo.green.web.coreaccess.valuebinders.ConfigPageValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.util.AffectState;
import com.callazo.green.web.util.NotifyUserException;
import com.callazo.green.web.util.ViewFileUpdateHelper;
import com.callazo.green.web.util.ViewsUploadFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Each instance serves one association; the watcher, file manager and pending file lists are per
 * instance and shared by all its rows.
 */
public class UpdateableAssignedViewSelectionDatasource extends BaseAssignedViewSelectionDatasource implements NoCoreNodeValueBinder, Committer{
    private static final CJTrace trace = new CJTrace(UpdateableAssignedViewSelectionDatasource.class);
    /**
     * Attribute constants passed to every watch made in registerFile; the constructor fills it
     * with five attributes.
     */
    private Set AttributesOfInterest = new HashSet();

    /**
     * Set in setupAssociation; until then it is null, and any method that reads it fails with a
     * NullPointerException.
     */
    private CoreNode treeLocation;

    /**
     * Watch context for the associator's session, taken in the constructor; it registers every
     * watch, and addRowCallback also locks on it.
     */
    ChangeWatchContext notifier;
    /**
     * One watcher serves every watch this instance registers, so its changed flag covers all rows.
     */
    ViewChangeWatcher watcher = new ViewChangeWatcher();

    /**
     * Replaced by setupAssociation and getFileManager with a new manager for treeLocation;
     * callbacks and validate always use the current reference.
     */
    ActionSetFileManager fileManager;

    /**
     * For watches made in registerFile the registration key is the row's ViewAssignmentRow; the
     * file-set watch from setupAssociation uses the set node's dbid as key instead.
     */
    private class ViewChangeWatcher extends AbstractChangeWatcher {
        /**
         * Set true by each handled callback and reset only in clearChanges; hasChanged returns it.
         */
        boolean changed = false;

        /**
         * A object added.
         *
         * @param parentKey  The registration key associated with parent.
         * @param parentDbid The dbid of the parent.
         * @param childDbid  The dbid of the changed child.
         */
        public void childAdd(Object parentKey, Long parentDbid, Long childDbid) {
            // Only children of node type 47 are handled. If the manager already knows the file, no
            // row is built but changed is still set. An invalid file is logged and returns before
            // changed is set. A missing node is swallowed and traced only when verbose.
            try {
                CoreNode fileNode = treeLocation.getSession().getNode(childDbid);
                if(fileNode.getNodeType() != 47) {
                    return;
                }
                ActionSetFileInfo freshFileInfo = ActionSetFileInfo.getFileInfo(fileNode);
                ActionSetFileInfo testFileInfo = fileManager.findFileInfo(freshFileInfo.getFile());
                HierarchicalDatasetRow hdr = null;
                if(testFileInfo == null) {
                    try {
                        fileManager.add(freshFileInfo);
                    } catch (CJInvalidFileException e) {
                        trace.error(e.getMessage());
                        return;
                    }
                    // Builds the row from the node's sort value, then watches the node with that
                    // row as key, so later attribute changes reach nodeAttrChange with it.
                    ViewAssignmentRow row = loadRow(freshFileInfo, fileNode.getSort());
                    registerFile(fileNode, row);
                    hdr = row.getHdr();

                    // Marking the row ADD and every cell changed makes the whole new row part of
                    // the next update sent to the client.
                    hdr.setAction(HierarchicalDatasetDescriptor.ADD);
                    Iterator cellIterator = hdr.getCells().iterator();
                    while(cellIterator.hasNext()) {
                        HierarchicalDatasetCell cell = (HierarchicalDatasetCell) cellIterator.next();
                        cell.setChanged(true);
                    }
                    hdr.setChanged(true);
                }
                changed = true;

            } catch (CoreNotFoundException e) {
                if(trace.verbose) {
                    trace.error(e.getMessage(), e);
                }
            }
        }


        /**
         * One or more attributes of a specific object changed.
         *
         * @param registrationKey The registration key.
         * @param dbid            The dbid of the changed node.
         * @param changedAttributes   The changed attributes.
         */
        public void nodeAttrChange(Object registrationKey, Long dbid, List<NodeAttribute> changedAttributes) {
            // While the inherited setValueCalled flag is set, attribute changes are ignored.
            if(setValueCalled) return;
            try{
                CoreNode fileNode = treeLocation.getSession().getNode(dbid);
                // registerFile watches both the file node and its type-48 child under the same row
                // key, so a change on the child is read through its parent.
                if(fileNode.getNodeType() == 48 ) {
                    fileNode = fileNode.getParent();
                }

                // Compares a fresh read of the node with the manager's cached info, and uses only
                // the first ActionInfo of each.
                ActionSetFileInfo freshFileInfo = ActionSetFileInfo.getFileInfo(fileNode);
                ActionInfo freshActionInfo = (ActionInfo) freshFileInfo.getActionInfo().get(0);
                ActionSetFileInfo fileInfo = fileManager.findFileInfo(freshFileInfo.getFile());
                ActionInfo actionInfo = (ActionInfo) fileInfo.getActionInfo().get(0);

                HierarchicalDatasetRow row = ((ViewAssignmentRow)registrationKey).getHdr();
                Iterator iterator = changedAttributes.iterator();
                while(iterator.hasNext()) {
                    NodeAttribute nodeAttribute = (NodeAttribute) iterator.next();

                    // Attributes are matched by identity. Each matched case updates the cell only
                    // when its text differs, then copies the fresh value into the cached info; the
                    // numbers 3, 2 and 4 are field indexes passed to the manager's changeValue.
                    if(nodeAttribute == CoreNode.DISPLAY_NAME) {
                        markCellChanged(freshActionInfo.getDisplayName(), row.getCell("displayName"));
                        fileManager.changeValue(freshActionInfo.getDisplayName(),3, actionInfo);
                    } else if(nodeAttribute == CoreNode.ACTION_CATEGORY) {
                        markCellChanged(freshActionInfo.getActionCategory(),row.getCell("actionCategory"));
                        fileManager.changeValue(freshActionInfo.getActionCategory(),2,actionInfo);
                    } else if(nodeAttribute == CoreNode.ACTION_INSTANCE) {
                        markCellChanged(freshActionInfo.getActionInstance(),row.getCell("actionInstance"));
                        fileManager.changeValue(freshActionInfo.getActionInstance(),4,actionInfo);
                    } else if(nodeAttribute == CoreNode.ACTION) {
                        markCellChanged(freshActionInfo.getAction(), row.getCell("actionType"));
                        actionInfo.setAction(freshActionInfo.getAction());
                    } else if(nodeAttribute == CoreNode.DOWNLOADABLE) {
                        markCellChanged(String.valueOf(freshFileInfo.isDownloadable()),row.getCell("downloadable"));
                        fileInfo.setDownloadable(freshFileInfo.isDownloadable());
                    } else if(nodeAttribute == CoreNode.SORT) {
                        // A sort change updates only the cell; nothing is written to the file
                        // manager.
                        markCellChanged(String.valueOf(fileNode.getSort()),row.getCell("sortIndex"));

                    }
                }
                // The row is marked changed even when no cell value differed.
                row.setChanged(true);
                changed = true;
            } catch (CJException e) {
                if(trace.verbose) {
                    trace.error(e.getMessage(), e);
                }
            }
        }

        /**
         * A object deleted.
         *
         * @param nodeKey  The registration key associated with the node.
         * @param nodeDbid The dbid of the node that was deleted.
         */
        public void nodeDelete(Object nodeKey, Long nodeDbid) {
            // The key is the row registered for the node. If the dataset no longer holds a row
            // with that id, nothing is marked and changed stays as it was.
            ViewAssignmentRow viewRow = (ViewAssignmentRow) nodeKey;
            HierarchicalDatasetRow row = getDatasourceHds().findHdsRowElementBy(viewRow.getHdr().getId());
            if(row != null) {
                try {
                    row.setChanged(true);
                    row.setAction(HierarchicalDatasetDescriptor.DELETE);
                    // remove the file from the file manager.
                    fileManager.remove(new File(viewRow.getHdr().getCell("viewFilepath").getValue()));
                } catch (CellNotFoundException e) {
                    // no file path cell, so nothing to remove.
                }
                changed = true;
            }
        }
    }


    /**
     * The watch context comes from the associator's session, so watches and node lookups refer to
     * that same session.
     */
    public UpdateableAssignedViewSelectionDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
        super(dataDefinitionTemplate, primAssociator);
        AttributesOfInterest.add(CoreNodeConstants.ACTION);
        AttributesOfInterest.add(CoreNodeConstants.ACTION_INSTANCE);
        AttributesOfInterest.add(CoreNodeConstants.ACTION_CATEGORY);
        AttributesOfInterest.add(CoreNodeConstants.DISPLAY_NAME);
        AttributesOfInterest.add(CoreNodeConstants.SORT);
        notifier = ChangeWatchContext.getWatchContext(primAssociator.getCoreDataSession());
    }


    /**
     * Delegates to the tree location, so setupAssociation must have run.
     */
    public boolean requiresChangeReason() {
        return treeLocation.getRequiresChangeReason();
    }


    /**
     * Watches are added only when the file node has a VALUE attribute and a child of type 48. Both
     * that node and the child are watched under the same row key. A missing child is swallowed,
     * and the row then gets no updates from the nodes.
     */
    private void registerFile(CoreNode fileNode, ViewAssignmentRow row) {
        try {
            // register so that it will retrieve the information about the view and allow for updates.
            if(fileNode.hasAttribute(CoreNodeConstants.VALUE) && fileNode.hasChildrenOfType((short) 48)) {
                notifier.addWatch(row, fileNode.getDbidObject(), AttributesOfInterest, watcher, true);
                notifier.addWatch(row, fileNode.getChildByType((short) 48).getDbidObject(), AttributesOfInterest, watcher, false);
            }
        } catch (CoreNotFoundException e) {

        }
    }

    /**
     * The params are not read; a new manager is built for treeLocation and stored, so later
     * callbacks use it.
     */
    protected ActionSetFileManager getFileManager(QueryParameters params) throws CoreNotFoundException {
        fileManager = new ActionSetFileManager(treeLocation);
        return fileManager;
    }

    /**
     * Each file gets a row with its backing node's sort and default-view flag, and is watched. A
     * file with no backing node still gets a row, with sort 0 and no watch.
     */
    protected void processFileInfo(List attachedFilesList) {
        synchronized(watcher) {
            for (int i = 0; i < attachedFilesList.size(); i++) {
                ActionSetFileInfo nextFile = (ActionSetFileInfo) attachedFilesList.get(i);
                try {
                    CoreNode fileNode = this.fileManager.getBackingCoreNode(nextFile);
                    ViewAssignmentRow row = loadRow(nextFile, fileNode.getSort(), isDefaultView(nextFile));
                    registerFile(fileNode, row);
                } catch (CoreNotFoundException e) {
                    loadRow(nextFile, 0 , isDefaultView(nextFile));
                }
            }
        }
    }

    /**
     * True only when field 7 of the first ActionInfo equals the exact text "true". For example,
     * "TRUE" or a null value gives false, and an empty ActionInfo list also gives false.
     */
    public boolean isDefaultView(ActionSetFileInfo fileInfo) {
        boolean defaultView = false;

        if(fileInfo.getActionInfo().size() > 0) {
            defaultView = Boolean.TRUE.toString().equals(fileManager.getValue(7, (ActionInfo)fileInfo.getActionInfo().get(0)));
        }

        return defaultView;
    }


    /**
     * Updates the cell only when its current value differs from newValue. Example: the cell holds
     * "A" and newValue is "B", so the cell becomes "B", is marked changed, and true is returned. A
     * null cell value throws a NullPointerException.
     */
    private boolean markCellChanged( String newValue, HierarchicalDatasetCell cell) {
        boolean changed = false;
        if(!cell.getValue().equals(newValue)) {
            changed = true;
            cell.setChanged(true);
            cell.setValue(newValue);
        }

        return changed;
    }





    /**
     * Runs under the notifier lock. It adds the file to the manager and copies the transaction's
     * fields onto its first ActionInfo. Any CJException is logged and kept in refused for validate
     * to report. The method returns null whether or not the add succeeds.
     */
    public HierarchicalDatasetRow  addRowCallback( OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable)
            throws AbstractDataSourceCallbackException
    {
        synchronized (notifier) {
            String viewFilePath = atomicAddTransaction.getValue("viewFilepath");
            File viewFile = new File(viewFilePath);
            try {
                ActionSetFileInfo fileInfo = fileManager.add(viewFile);
                ActionInfo actionInfo = (ActionInfo)fileInfo.getActionInfo().get(0);

                actionInfo.setDisplayName(atomicAddTransaction.getValue("displayName"));
                actionInfo.setActionCategory(atomicAddTransaction.getValue("actionCategory"));
                actionInfo.setActionInstance(atomicAddTransaction.getValue("actionInstance"));
                actionInfo.setAction(atomicAddTransaction.getValue("actionType"));
                // Downloadable is true only for the exact text "true"; any other value, or null,
                // stores false.
                fileInfo.setDownloadable(Boolean.TRUE.toString().equals(atomicAddTransaction.getValue("downloadable")));

                boolean defaultView = Boolean.TRUE.toString().equals(atomicAddTransaction.getValue("defaultView"));
                // The default-view field is only written when the row asks for it; setDefaultView
                // also skips the write when the stored value already matches.
                if(defaultView) {
                    setDefaultView(fileInfo, actionInfo, defaultView);
                }
                loadRow(fileInfo, fileManager.getBackingCoreNode(fileInfo).getSort(), defaultView);
                // The file is recorded only after the row is loaded, so validate sees only adds
                // that got this far.
                addedFiles.add(fileInfo.getFile());
                auditChange("Added view " + fileInfo.getFile().getName());
            } catch (CJException e) {
                trace.error(e.getMessage());
                refused = e;
            }
        }
        return null;
    }


    /**
     * Removes the file named in the row's path cell from the manager and records it for validate.
     * It returns true even when the path cell is missing, in which case it only logs.
     */
    public boolean deleteRowCallback(OperationDelete atomicDeleteTransaction, HierarchicalDatasetRow currentRow)
            throws AbstractDataSourceCallbackException
    {
        try {
            String viewFileToUpdate = currentRow.getCell("viewFilepath").getValue();
            File fileToRemove = new File(viewFileToUpdate);
            fileManager.remove(fileToRemove);
            deletedFiles.add(fileToRemove);
            auditChange("Deleted view " + fileToRemove.getName());
        } catch (CellNotFoundException e) {
            trace.error(e.getMessage());
        }
        return true;
    }

    /**
     * Only the primitive ids listed in the transaction are applied, each read back from the
     * transaction under the same id. The file is recorded as changed before any field is examined.
     */
    public boolean updateRowCallback(OperationUpdate atomicUpdateTransaction, HierarchicalDatasetRow currentRow)
            throws AbstractDataSourceCallbackException
    {

        try {
            String viewFileToUpdate = currentRow.getCell("viewFilepath").getValue();
            ActionSetFileInfo fileInfo = fileManager.findFileInfo(new File(viewFileToUpdate));
            changedFiles.add(fileInfo.getFile());
            ActionInfo actionInfo = (ActionInfo) fileInfo.getActionInfo().get(0);
            XmlChangeValue[] viewValues = atomicUpdateTransaction.getLinearValueList();

            for( int i = 0; i < viewValues.length; i++) {

                if(viewValues[i].getPrimitiveId().equals("displayName")) {
                    String original = actionInfo.getDisplayName();
                    actionInfo.setDisplayName(atomicUpdateTransaction.getValue("displayName"));
                    // An audit detail is written when the old value was null or differs. Example:
                    // "A" to "B" for file v.xml logs "v.xml .display-name changed from A to B".
                    if((original == null) || !original.equals(actionInfo.getDisplayName()) ){
                        auditChange(fileInfo.getFile().getName() +
                                " .display-name changed from " + original + " to " + actionInfo.getDisplayName());
                    }
                } else if(viewValues[i].getPrimitiveId().equals("actionInstance")) {
                    String original = actionInfo.getActionInstance();
                    actionInfo.setActionInstance(atomicUpdateTransaction.getValue("actionInstance"));
                    if((original == null) || !original.equals(actionInfo.getActionInstance()) ){
                        auditChange(fileInfo.getFile().getName() +
                                " .action-instance changed from " + original + " to " + actionInfo.getActionInstance());
                    }
                } else if(viewValues[i].getPrimitiveId().equals("actionCategory")) {
                    String original = actionInfo.getActionCategory();
                    actionInfo.setActionCategory(atomicUpdateTransaction.getValue("actionCategory"));
                    if((original == null) || !original.equals(actionInfo.getActionCategory()) ){
                        auditChange(fileInfo.getFile().getName() +
                                " .action-category changed from " + original + " to " + actionInfo.getActionCategory());
                    }
                } else if(viewValues[i].getPrimitiveId().equals("downloadable")) {
                    boolean original = fileInfo.isDownloadable();
                    fileInfo.setDownloadable(Boolean.TRUE.toString().equals(atomicUpdateTransaction.getValue("downloadable")));
                    if(original != fileInfo.isDownloadable()) {
                        auditChange(fileInfo.getFile().getName() +
                                " .downloadable changed from " + original + " to " + fileInfo.isDownloadable());
                    }
                } else if(viewValues[i].getPrimitiveId().equals("defaultView")) {
                    // setDefaultView compares against the stored value, so re-sending the same
                    // flag writes and audits nothing.
                    boolean defaultView = Boolean.TRUE.toString().equals(atomicUpdateTransaction.getValue("defaultView"));
                    setDefaultView(fileInfo, actionInfo, defaultView);
                }
            }
        } catch (CellNotFoundException e) {
            trace.error(e.getMessage());
        }
        return true;
    }

    /**
     * File lists filled by the row callbacks and emptied in validate.
     */
    List addedFiles = new ArrayList();
    List changedFiles = new ArrayList();
    List deletedFiles = new ArrayList();
    /** The added row the last changes could not take; validate answers it as refused. */
    CJException refused;

    public ValidationDetails validate(Association assoc, String value) {
        try {

            // A refused add is reported once: the field is cleared before rethrowing, and the
            // CJException handler turns it into a failure with code -1.
            CJException refusedRow = refused;
            refused = null;
            if (refusedRow != null)
                throw refusedRow;
            List<CoreNode> allAffected = new ArrayList<CoreNode>();
            Association changeAllAssoc = super.getAssociator().getAssociationById("viewChangeAllPrim");
            // When a viewChangeAllPrim association exists, its proposed value selects the
            // locations that receive the same view changes. The whole validation stops with a user
            // notice if any of them is busy.
            if(changeAllAssoc != null) {
                ConfigPageValueBinder configPageValueBinder = (ConfigPageValueBinder) changeAllAssoc.getValueBinder();
                AffectState affects = AffectState.getState(configPageValueBinder.getProposedValue(changeAllAssoc));
                allAffected.addAll(ViewsUploadFileInfo.getAffected(treeLocation, affects));
                if(new NetworkStatus().isAnyBusy(allAffected)) {
                   throw new NotifyUserException("System_Changes_in_Progress_try_later");
                }
                allAffected.remove(treeLocation); // Remove this location itself from the affected list.
            }
            // The manager is saved and the lists are copied and cleared before super.validate, so
            // they are emptied even when that validation fails.
            fileManager.save();
            List added = new ArrayList(addedFiles);
            List deleted = new ArrayList(deletedFiles);
            List changed = new ArrayList(changedFiles);
            // Example: a file added and then edited in the same round appears in both lists; it is
            // dropped from changed and stays only in added.
            changed.removeAll(added); // added files will show up in both lists so we need to remove it from the changed list
            addedFiles.clear();
            deletedFiles.clear();
            changedFiles.clear();
            ValidationDetails validationDetails = super.validate(assoc, value);
            // Only on success are the changes copied to the other affected locations, audited per
            // location and committed. After the commit, super.validate runs again and its result
            // is returned. A failure returns code 3049 with the value.
            if(!validationDetails.isFailure()) {
                ViewFileUpdateHelper.synchronizeViewChanges(allAffected, added, deleted, changed,  fileManager);
                Iterator iterator = allAffected.iterator();
                while(iterator.hasNext()) {
                    CoreNode equip = (CoreNode) iterator.next();
                    auditChange(equip, added, deleted);
                }
                fileManager.getLocationCoreNode().getSession().commit();
                return super.validate(assoc, value);
            } else {
                return new ValidationDetails(3049,new String[]{value});
            }
        } catch (NotifyUserException e) {
             // Both handlers report code 3049 to the user's session, but only this one returns the
             // exception's localized message.
             treeLocation.getSession().getUserSession().notifyUserOfError(3049, e.getMessage());
            return new ValidationDetails(e.getLocalizedMessage(), false);
        } catch (CJException e) {
            treeLocation.getSession().getUserSession().notifyUserOfError(3049, e.getMessage());
            return new ValidationDetails(-1,new String[]{value});
        }
    }

    public void setupAssociation(Association assoc){

        CoreNode fileSetNode;
        try {
            // The association's expression is evaluated from the root of the inherited session
            // cds.
            treeLocation = cds.getRoot().evalToNode(((SingleValuedAssociation)assoc).getExpression());
            if (treeLocation.isInCategory(268435456)) {   // points are replaced by their target
                treeLocation = treeLocation.getCoreNodeAttribute(CoreNode.TARGET);
            }

            fileSetNode = ActionSetHelper.getFileSetNode(treeLocation, "action-set");

            // The file set is watched with its own dbid as both key and node and with an empty
            // attribute set; this is how childAdd learns of new files.
            this.notifier.addWatch(fileSetNode.getDbidObject(), fileSetNode.getDbidObject(), Collections.EMPTY_SET ,watcher, true);

            fileManager = new ActionSetFileManager(treeLocation);
            // Writable is set before the device check, so any exception in that check leaves the
            // association writable.
            assoc.setWritable();

            // BACnet devices that are not downloadable but support source file download are read only.
            try {
                CoreHWDevice device = (CoreHWDevice) treeLocation.findMyDevice();
                if (device instanceof CoreBACnetHWDevice) {
                    boolean downloadable = new MpxPermissionHandler().isDownloadable((CoreBACnetHWDevice) device);
                    boolean sourceDownload = device.getDriver().supportsSourceFileDownload();
                    if (!downloadable && sourceDownload) {
                        assoc.setReadOnly();
                    }
                }
            } catch (Exception e) {
                //ignore

            }

        } catch (CJException e) {
            // A failure earlier in this method is only logged, which can leave treeLocation set
            // while the file manager and file-set watch are not.
            trace.error(e.getMessage());
        }
    }


    /**
     * Both arguments are ignored; the result is the watcher's flag, set by any handled node change
     * since the last clearChanges.
     */
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        return this.watcher.changed;
    }

    /**
     * Committing only clears change tracking; saving and session commit happen in validate.
     */
    public void commit(Association assoc) {
        clearChanges();
    }

    /**
     * Resets the base class's tracking and the watcher flag together, so hasChanged returns false
     * until the next node change.
     */
    public void clearChanges() {
        super.clearChanges();
        this.watcher.changed = false;
    }


    /**
     * Adds the detail to whichever audit log the session holds at the time of the call.
     */
    private void auditChange(String auditDetail) {
        treeLocation.getSession().getAuditLog().addDetail(auditDetail);
    }


    /**
     * Begins a new audit transaction for the node and installs it on the session, so details
     * written afterwards go to the log of the last node processed. Only added and deleted file
     * names are logged here, not changed ones.
     */
    private void auditChange(CoreNode equip, List added, List deleted) {
        CoreDataSession session = treeLocation.getSession();
        AuditLog auditlog = AuditLog.beginTransaction(session.getOperator(), equip, "Configuring System");
        session.setAuditLog(auditlog);
        Iterator addedIterator = added.iterator();
        while(addedIterator.hasNext()) {
            File file = (File) addedIterator.next();
            auditlog.addDetail("Added view " + file.getName());
        }
        Iterator deletedIterator = deleted.iterator();
        while(deletedIterator.hasNext()) {
            File file = (File) deletedIterator.next();
            auditlog.addDetail("Deleted view " + file.getName());
        }
    }


    /**
     * Field 7 is written and audited only when the requested flag differs from the current one, as
     * read by isDefaultView. Example: stored "true" with defaultView false writes "false" and logs
     * "v.xml .defaultView changed to false".
     */
    private void setDefaultView(ActionSetFileInfo fileInfo, ActionInfo actionInfo, boolean defaultView) {
        boolean originalVal = isDefaultView(fileInfo);
        if( originalVal != defaultView) {
            fileManager.changeValue(Boolean.toString(defaultView), 7, actionInfo);
            auditChange(fileInfo.getFile().getName() +
                        " .defaultView changed to " + defaultView);
        }
    }

}
