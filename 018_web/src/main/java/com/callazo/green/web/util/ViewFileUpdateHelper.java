package com.callazo.green.web.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The view files attached to locations (equipment, areas) through their action sets: a location's
 * views of one kind of page (desktop "lvl5", small-text "wap"), which view is its single one, and
 * changing them at many locations at once. A view is named by its key (its path below the views
 * directory, see CJFileType.view).
 */
public class ViewFileUpdateHelper {

    /**
     * The kind of page a view is for (as its action infos name it).
     */
    public enum UiType {
        lvl5, wap;

        boolean supports(ActionSetFileInfo fileInfo) {
            for (String ui : fileInfo.getSupportedUiString().split(",")) {
                if (ui.trim().equalsIgnoreCase(name())) {
                    return true;
                }
            }
            return false;
        }
    }

    private ViewFileUpdateHelper() {
    }

    public static String getViewKey(ActionSetFileInfo fileInfo) {
        return CJFileType.view.getHelper().createStringFromFile(fileInfo.getFile());
    }

    /**
     * @return the view files attached to the location (not its equipment's own file) for the kind
     *         of page
     */
    public static List<ActionSetFileInfo> getAttachedViewFilesByUiType(ActionSetFileManager fileManager, UiType uiType) {
        List<ActionSetFileInfo> attached = new ArrayList<ActionSetFileInfo>();
        for (ActionSetFileInfo fileInfo : fileManager.getFiles()) {
            if (fileInfo.getFile() != null && fileInfo.getType() != ActionSetFileInfo.TYPE_EQUIPMENT
                    && uiType.supports(fileInfo)) {
                attached.add(fileInfo);
            }
        }
        return attached;
    }

    /**
     * @return the location's desktop view when it has exactly one, else null
     */
    public static ActionSetFileInfo getSingleAttachedViewFile(CoreNode location) {
        List<ActionSetFileInfo> attached = getAttachedViewFilesByUiType(new ActionSetFileManager(location), UiType.lvl5);
        return attached.size() == 1 ? attached.get(0) : null;
    }

    /**
     * @return the key of the location's single desktop view, or null
     */
    public static String getSingleAttachedViewKey(CoreNode location) {
        ActionSetFileInfo fileInfo = getSingleAttachedViewFile(location);
        return fileInfo == null ? null : getViewKey(fileInfo);
    }

    /**
     * Removes the location's views of the kind of page; saved at once when asked.
     */
    public static void removeAttachedViews(ActionSetFileManager fileManager, UiType uiType, boolean save) throws CJInvalidFileException {
        for (ActionSetFileInfo fileInfo : getAttachedViewFilesByUiType(fileManager, uiType)) {
            fileManager.remove(fileInfo);
        }
        if (save) {
            fileManager.save();
        }
    }

    /**
     * Gives each location the view as its only view of the kind of page.
     */
    public static void replaceSingleViewOfTypeForAll(List<CoreNode> locations, UiType uiType, File viewFile) throws CJInvalidFileException {
        for (CoreNode location : locations) {
            ActionSetFileManager fileManager = new ActionSetFileManager(location);
            removeAttachedViews(fileManager, uiType, false);
            fileManager.add(viewFile);
            fileManager.save();
        }
    }

    /**
     * Makes the same view changes at the other locations that were made at the source's location:
     * the deleted view files are removed, the added ones added and the changed ones taken anew
     * (with the source's settings of them).
     */
    public static void synchronizeViewChanges(List<CoreNode> locations, List added, List deleted, List changed,
                                              ActionSetFileManager source) throws CJInvalidFileException {
        for (CoreNode location : locations) {
            ActionSetFileManager fileManager = new ActionSetFileManager(location);
            for (Object file : deleted) {
                fileManager.remove((File) file);
            }
            for (Object file : changed) {
                fileManager.remove((File) file);
            }
            List all = new ArrayList(added);
            all.addAll(changed);
            for (Object file : all) {
                ActionSetFileInfo sourceInfo = source.findFileInfo((File) file);
                if (sourceInfo != null) {
                    fileManager.add(sourceInfo);
                } else {
                    fileManager.add((File) file);
                }
            }
            fileManager.save();
        }
    }
}
