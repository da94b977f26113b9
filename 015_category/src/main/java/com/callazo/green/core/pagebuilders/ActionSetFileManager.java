package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.ActionSetHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The files that give a location's pages (see ActionSetFileInfo), read from the location's action
 * set node (see ActionSetHelper). Adding and removing files changes the action set node at once;
 * changes of page values (changeValue) are written by save.
 */
public class ActionSetFileManager {
    public static final String DEFAULT_ACTION_SET = "action-set";

    private final CoreNode location;
    private final String actionSetType;
    private final List<ActionSetFileInfo> files = new ArrayList<ActionSetFileInfo>();

    public ActionSetFileManager(CoreNode location) {
        this(location, DEFAULT_ACTION_SET);
    }

    public ActionSetFileManager(CoreNode location, String actionSetType) {
        this.location = location;
        this.actionSetType = actionSetType;
        CoreNode fileSet = findFileSet();
        if (fileSet != null) {
            for (CoreNode fileNode : fileSet.getChildrenByType(ActionSetFileInfo.FILE_NODE_TYPE))
                files.add(ActionSetFileInfo.getFileInfo(fileNode));
        }
    }

    private CoreNode findFileSet() {
        try {
            return ActionSetHelper.getFileSetNode(location, actionSetType);
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    private CoreNode getOrCreateFileSet() throws CJInvalidFileException {
        CoreNode fileSet = findFileSet();
        if (fileSet != null)
            return fileSet;
        try {
            return location.createNewChild(actionSetType);
        } catch (CoreNotFoundException e) {
            throw new CJInvalidFileException("Cannot make the action set of " + location.getPath() + ": " + e.getMessage());
        }
    }

    public CoreNode getLocationCoreNode() {
        return location;
    }

    /** The file entries, in order. */
    public List<ActionSetFileInfo> getFiles() {
        return new ArrayList<ActionSetFileInfo>(files);
    }

    /** The node that holds the location's own categories of the action; null when it has none. */
    public CoreNode getCategoriesNode(String actionName) {
        CoreNode fileSet = findFileSet();
        if (fileSet == null || !fileSet.hasChild(actionName))
            return null;
        try {
            return fileSet.getChild(actionName);
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    /**
     * The pages that match every value given (null matches anything), in file order.
     * @param file the file the pages come from
     */
    public List getFilteredActionInfo(File file, String uiType, String action, String actionCategory) {
        List<ActionInfo> result = new ArrayList<ActionInfo>();
        for (ActionSetFileInfo fileInfo : files) {
            if (file != null && !file.equals(fileInfo.getFile()))
                continue;
            for (Object o : fileInfo.getActionInfo()) {
                ActionInfo info = (ActionInfo) o;
                if (matches(uiType, info.getUiType()) && matches(action, info.getAction())
                        && matches(actionCategory, info.getActionCategory()))
                    result.add(info);
            }
        }
        return result;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    /** The action's default page in the UI type: the one marked default, else the first; null when it has none. */
    public ActionInfo getDefaultActionInfo(String action, String uiType) {
        List infos = getFilteredActionInfo(null, uiType, action, null);
        for (Object o : infos) {
            if (((ActionInfo) o).isDefault())
                return (ActionInfo) o;
        }
        return infos.isEmpty() ? null : (ActionInfo) infos.get(0);
    }

    /** The page of the facet; null when there is none. */
    public ActionInfo getActionInfo(String uiType, String action, String actionCategory, String actionInstance, String facet) {
        for (Object o : getFilteredActionInfo(null, uiType, action, actionCategory)) {
            ActionInfo info = (ActionInfo) o;
            if (matches(actionInstance, info.getActionInstance()) && matches(facet, info.getFacet()))
                return info;
        }
        return null;
    }

    /** The entry of the file; null when the file gives no pages here. */
    public ActionSetFileInfo findFileInfo(File file) {
        for (ActionSetFileInfo fileInfo : files) {
            if (file.equals(fileInfo.getFile()))
                return fileInfo;
        }
        return null;
    }

    /** The page's value of the number (see ActionInfo). */
    public String getValue(int index, ActionInfo info) {
        return info.get(index);
    }

    /** Changes a value of a page; save writes it. */
    public void changeValue(String value, int index, ActionInfo info) {
        info.set(index, value);
    }

    /** Adds a page file below the webroot. */
    public ActionSetFileInfo add(File file) throws CJInvalidFileException {
        return add(ActionSetFileInfo.getFileInfo(file, false));
    }

    /** Adds the entry (replacing one of the same file). */
    public ActionSetFileInfo add(ActionSetFileInfo fileInfo) throws CJInvalidFileException {
        if (fileInfo.getFile() != null) {
            ActionSetFileInfo old = findFileInfo(fileInfo.getFile());
            if (old != null && old != fileInfo)
                remove(old);
        }
        CoreNode fileSet = getOrCreateFileSet();
        int sort = 0; // after the other files
        for (CoreNode other : fileSet.getChildrenByType(ActionSetFileInfo.FILE_NODE_TYPE))
            sort = Math.max(sort, other.getSort() + 1);
        try {
            CoreNode fileNode = fileSet.createChild(ActionSetFileInfo.FILE_NODE_TYPE, fileSet.makeUniqueRefName("file"));
            fileNode.setIntAttribute(CoreNodeConstants.SORT, sort);
            fileInfo.updateFileNode(fileNode);
        } catch (CoreNotFoundException e) {
            throw new CJInvalidFileException("Cannot add " + fileInfo.getFile() + ": " + e.getMessage());
        }
        files.add(fileInfo);
        return fileInfo;
    }

    /** Removes the entry of the file; false when it has none here. */
    public boolean remove(File file) {
        ActionSetFileInfo fileInfo = findFileInfo(file);
        return fileInfo != null && remove(fileInfo);
    }

    /** Removes the entry the page comes from. */
    public boolean remove(ActionInfo info) {
        return info.getFileInfo() != null && remove(info.getFileInfo());
    }

    public boolean remove(ActionSetFileInfo fileInfo) {
        if (!fileInfo.canRemove())
            return false;
        try {
            CoreNode fileNode = getFileNode(fileInfo);
            if (fileNode != null)
                fileNode.delete();
        } catch (com.callazo.green.core.data.CoreNodeDeletedException | com.callazo.green.core.data.CoreDatabaseException e) {
            CJProduct.logFault("Cannot remove " + fileInfo.getNameRelativeToRoot() + " from " + location.getPath(), e);
            return false;
        }
        return files.remove(fileInfo);
    }

    private CoreNode getFileNode(ActionSetFileInfo fileInfo) {
        CoreNode fileSet = findFileSet();
        if (fileSet == null)
            return null;
        String path = fileInfo.getNameRelativeToRoot();
        for (CoreNode fileNode : fileSet.getChildrenByType(ActionSetFileInfo.FILE_NODE_TYPE)) {
            if (fileNode.getValueString().equals(path))
                return fileNode;
        }
        return null;
    }

    /** The node of the page in the action set. */
    public CoreNode getBackingCoreNode(ActionInfo info) throws CoreNotFoundException {
        CoreNode fileSet = findFileSet();
        if (fileSet == null || info.getFileInfo() == null)
            throw new CoreNotFoundException("No action set node for " + info);
        return info.getFileInfo().getBackingCoreNodeForActionInfo(info, fileSet);
    }

    /** The file node of the entry in the action set. */
    public CoreNode getBackingCoreNode(ActionSetFileInfo fileInfo) throws CoreNotFoundException {
        CoreNode fileNode = getFileNode(fileInfo);
        if (fileNode == null)
            throw new CoreNotFoundException("No file node for " + fileInfo.getNameRelativeToRoot() + " in " + location.getPath());
        return fileNode;
    }

    /** Writes the entries' values into the action set. */
    public void save() throws CJInvalidFileException {
        for (ActionSetFileInfo fileInfo : getFiles()) {
            CoreNode fileNode = getFileNode(fileInfo);
            if (fileNode != null)
                fileInfo.updateFileNode(fileNode);
        }
    }

    /**
     * Makes the pages of the node's action set again from their files: each file is read again,
     * its page made, and its entry written back into the action set.
     * @throws com.callazo.green.common.CJException when a file is gone or its page cannot be made
     */
    public static void refreshDisplaysForNode(CoreNode node) throws com.callazo.green.common.CJException {
        ActionSetFileManager manager = new ActionSetFileManager(node);
        for (ActionSetFileInfo fileInfo : manager.files) {
            fileInfo.refresh();
            fileInfo.generateDisplay();
        }
        manager.save();
    }

    /** The page files of the equipment that are downloaded to its controller. */
    public static Set<ActionSetFileInfo> getDownloadableViews(CoreEquipmentNode equipment) {
        Set<ActionSetFileInfo> result = new LinkedHashSet<ActionSetFileInfo>();
        for (ActionSetFileInfo fileInfo : new ActionSetFileManager(equipment).files) {
            if (fileInfo.isDownloadable())
                result.add(fileInfo);
        }
        return result;
    }
}
