package com.callazo.green.web.tools;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ViewHelper;
import com.callazo.green.core.pagebuilders.ViewInfoCache;
import com.callazo.green.core.pagebuilders.ViewStructureChangeEvent;
import com.callazo.green.core.pagebuilders.ViewStructureChangeListener;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This version handles listening for changes to the local view list and updating
 * itself on the fly
 */
public class UpdateableAvailableViewSelectionDatasource extends AvailableViewSelectionDatasource implements ViewStructureChangeListener {
    private static final CJTrace trace = new CJTrace(UpdateableAvailableViewSelectionDatasource.class);
    /**
     * Maps each ViewHelper.AvailableViewInfo shown to the client to the id of its hds row. All
     * reads and writes happen while synchronized on this map.
     */
    private Map fileIdMap = new HashMap();
    /**
     * Only ever increases, and is never reset when the file list is reloaded. Each loaded row gets
     * a value this instance has not handed out before.
     */
    int counter = 0;
    
    public UpdateableAvailableViewSelectionDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
        super(dataDefinitionTemplate, primAssociator);
        // Live updates are registered only while the associator is healthy. viewStructureChanged
        // also returns early when it is not.
        if (getAssociator().isHealthy()) {
            ViewInfoCache.registerViewStructureChangeListener(this);
        }
    }

    @Override
    protected void processFileList(List viewFileList) {
        // Held so a full reload and a change event cannot rebuild and diff the map at the same
        // time.
        synchronized(fileIdMap){
            fileIdMap.clear();
            //add them all
            for (int i = 0; i < viewFileList.size(); i++){
                ViewHelper.AvailableViewInfo graphic = (ViewHelper.AvailableViewInfo) viewFileList.get(i);
                ActionSetFileInfo fileInfo = graphic.getInfo();
                // Views without file info get no row and are never entered in the map.
                if (fileInfo != null){
                    ViewAssignmentRow row = loadInitialRow(fileInfo, counter++);
                    fileIdMap.put(graphic, row.getHdr().getId());
                }
            }
        }

    }

    public void viewStructureChanged(ViewStructureChangeEvent e) {
        if (!getAssociator().isHealthy()) return;
        //if we are here, something has changed
        synchronized(fileIdMap){
            //get current list
            List currentList = ViewHelper.getAvailViewFilesAsListWait(updateInterface, null);
            // Views without file info get no row, as in the full load.
            for (Iterator i = currentList.iterator(); i.hasNext();){
                if (((ViewHelper.AvailableViewInfo) i.next()).getInfo() == null) i.remove();
            }
            // currentList is emptied by the diff below, so this copy keeps the full list in its
            // current order for the sort pass.
            List currentCopy = new ArrayList(currentList); //make a copy for re-sorting later

            getDatasourceHds();
            //make a list of items that need to be deleted
            List entriesForDelete = new ArrayList();
            //build new list to send to client
            //go through list of files currently in fileIdMap (these are loaded into the client),
            //checking both file and id validity - file to see if it should be deleted
            //id so i can locate it in the hds model for deletion
            for (Iterator i = fileIdMap.entrySet().iterator(); i.hasNext();){
                Map.Entry entry = (Map.Entry) i.next();
                ViewHelper.AvailableViewInfo graphic = (ViewHelper.AvailableViewInfo) entry.getKey();
                //see if this file from fileIdMap is still in currentList
                if (!currentList.remove(graphic)){
                    //It is not, so either it has changed, or has been deleted
                    entriesForDelete.add(entry); 
                }

            }
            
            //are there entries for add/delete?
            if (entriesForDelete.size() > 0 || currentList.size() > 0){
                //first delete then add
                for (Iterator i = entriesForDelete.iterator(); i.hasNext();){
                    Map.Entry entry = (Map.Entry) i.next();
                    String idToDelete = (String) entry.getValue();
                    HierarchicalDatasetRow row = getDatasourceHds().findHdsRowElementBy(idToDelete);
                    // The row is only flagged for deletion; the client is told to drop it when
                    // changes are sent.
                    row.setChanged(true);
                    row.setAction(HierarchicalDatasetDescriptor.DELETE);
                    fileIdMap.remove(entry.getKey());
                }

                //files left in newList will be new files
                for (Iterator i = currentList.iterator(); i.hasNext();){
                    ViewHelper.AvailableViewInfo availableViewInfo = (ViewHelper.AvailableViewInfo) i.next();
                    ActionSetFileInfo fileInfo = availableViewInfo.getInfo();
                    // The counter value is only a starting sort index; the sort pass below
                    // overwrites it.
                    ViewAssignmentRow row = loadInitialRow(fileInfo, counter++);
                    HierarchicalDatasetRow hdr = row.getHdr();

                    //make sure I update all cells in this row since I'm about to add it
                    hdr.setChanged(true);
                    hdr.setAction(HierarchicalDatasetDescriptor.ADD);
                    //mark all the cells as changed
                    for (Iterator iterator = hdr.getCells().iterator(); iterator.hasNext();) {
                        HierarchicalDatasetCell cell = (HierarchicalDatasetCell) iterator.next();
                        cell.setChanged(true);
                    }
                    // Registered before the sort pass, which looks up every view in currentCopy by
                    // its row id.
                    fileIdMap.put(availableViewInfo, hdr.getId());
                }
                //fileIdMap has been updated, iterate through in sort order
                int sortIndex = 0;
                // Renumbers rows 0..n-1 in the order of the current list. With three views the
                // values are "0", "1" and "2". Only rows whose index actually changed get flagged.
                for (Iterator i = currentCopy.iterator(); i.hasNext();) {
                    ViewHelper.AvailableViewInfo graphic = (ViewHelper.AvailableViewInfo) i.next();
                    String id = (String) fileIdMap.get(graphic);
                    HierarchicalDatasetRow row = getDatasourceHds().findHdsRowElementBy(id);
                    try {
                        if (markCellChanged(row.getCell(ViewAssignmentRow.SORT_INDEX), String.valueOf(sortIndex++)))
                            if (!row.getChanged())
                                row.setChanged(true);
                    } catch (CJException ex) {
                        // The failure is logged only when verbose tracing is on, and the remaining
                        // rows are still renumbered.
                        if (trace.verbose) trace.error(ex.getMessage(), ex);
                    }
                }

                // The binder is notified with this datasource's id so the flagged rows are sent to
                // the client.
                List changed = new ArrayList();
                changed.add(getDatasourceId());
                //tell the binder list changed
                ((PrimitiveBinder)getAssociator()).changedPrimIds(changed);
            }
        }
    }

    @Override
    public void close() {
        // Unregistered first so no change event reaches the datasource while or after it closes.
        ViewInfoCache.unregisterViewStructureChangeListener(this);
        super.close();
    }


    /**
     * Returns true only when the text differs, so rows whose index is unchanged stay unflagged.
     */
    private boolean markCellChanged(HierarchicalDatasetCell cell, String newValue){
        boolean changed = false;
        if (!cell.getValue().equals(newValue)){
            changed = true;
            cell.setChanged(true);
            cell.setValue(newValue);
        }
        return changed;
    }
}
