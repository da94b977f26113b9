/*
 * Models one view file as a row of ten named cells in a hierarchical dataset and fills those cells
 * from an ActionSetFileInfo. createRow fixes the cell names and their order, and load copies the
 * file path, relative name, first action's details, supported UI types, downloadable flag,
 * default-view flag and sort index into them. The getters hand back the cell names so callers can
 * address cells without repeating the strings.
 */
package com.callazo.green.web.tools;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;

public class ViewAssignmentRow extends HdsRowWrapper {
    private static final CJTrace trace = new CJTrace(ViewAssignmentRow.class);

    /**
     * Each constant is both the name given to createCell and the key that load uses with getCell,
     * so renaming one changes the name of the cell that any reader of the row sees.
     */
    public final static String VIEW_FILE_PATH_FIELD = "viewFilepath";
    public final static String RELATIVE_VIEW_FILE_PATH_FIELD = "relativeViewFilePath";
    public final static String DISPLAY_NAME_FIELD = "displayName";
    public final static String ACTION_INSTANCE_FIELD = "actionInstance";
    public final static String ACTION_CATEGORY_FIELD = "actionCategory";
    public final static String ACTION_TYPE_FIELD = "actionType";
    public final static String SUPPORTED_UI_TYPES_FIELD = "supportedUiTypes";
    public final static String DOWNLOADABLE_FIELD = "downloadable";
    public final static String DEFAULT_VIEW_FIELD = "defaultView";
    public final static String SORT_INDEX = "sortIndex";

    public ViewAssignmentRow() {
    }

    public ViewAssignmentRow(HierarchicalDataset hds, String id) {
        super(hds, id, false);
    }

    @Override
    protected HierarchicalDatasetRow createRow(String id) {
        // Cells are appended in the constant order, but load finds them by name, not by position.
        HierarchicalDatasetRow locRow = hds.createRow(id);
        locRow.append(hds.createCell(VIEW_FILE_PATH_FIELD))
                .append(hds.createCell(RELATIVE_VIEW_FILE_PATH_FIELD))
                .append(hds.createCell(DISPLAY_NAME_FIELD))
                .append(hds.createCell(ACTION_INSTANCE_FIELD))
                .append(hds.createCell(ACTION_CATEGORY_FIELD))
                .append(hds.createCell(ACTION_TYPE_FIELD))
                .append(hds.createCell(SUPPORTED_UI_TYPES_FIELD))
                .append(hds.createCell(DOWNLOADABLE_FIELD))
                .append(hds.createCell(DEFAULT_VIEW_FIELD))
                .append(hds.createCell(SORT_INDEX));

        return locRow;
    }

    public void load(ActionSetFileInfo fileInfo, int sortIndex) {
        // The two-argument form always marks the row as not being the default view.
        load(fileInfo, sortIndex, false);
    }

    public void load(ActionSetFileInfo fileInfo, int sortIndex, boolean defaultView) {
        // One try covers every cell, so if any getCell throws CellNotFoundException the error is
        // logged and the cells after it keep whatever values they held before.
        try {
            hdr.getCell(VIEW_FILE_PATH_FIELD).setValue(fileInfo.getFile().toString());
            hdr.getCell(RELATIVE_VIEW_FILE_PATH_FIELD).setValue(
                    fileInfo.getNameRelativeToHomeDirectory());

            // Display name, instance, category and type all come from the first entry of the
            // action info list, so fileInfo must carry at least one ActionInfo.
            hdr.getCell(DISPLAY_NAME_FIELD).setValue(
                    ((ActionInfo) fileInfo.getActionInfo().get(0)).getDisplayName());

            hdr.getCell(ACTION_INSTANCE_FIELD).setValue(
                    ((ActionInfo) fileInfo.getActionInfo().get(0)).getActionInstance());

            hdr.getCell(ACTION_CATEGORY_FIELD).setValue(
                    ((ActionInfo) fileInfo.getActionInfo().get(0)).getActionCategory());

            hdr.getCell(ACTION_TYPE_FIELD).setValue(
                    ((ActionInfo) fileInfo.getActionInfo().get(0)).getAction());

            hdr.getCell(SUPPORTED_UI_TYPES_FIELD).setValue(
                    fileInfo.getSupportedUiString());

            // Booleans are stored as the text "true" or "false" through String.valueOf.
            hdr.getCell(DOWNLOADABLE_FIELD).setValue(
                    String.valueOf(fileInfo.isDownloadable()));

            // The downloadable cell becomes read-only whenever the file info reports that this
            // flag cannot be edited.
            hdr.getCell(DOWNLOADABLE_FIELD).setReadOnly(!fileInfo.canEditDownloadable());

            hdr.getCell(DEFAULT_VIEW_FIELD).setValue(String.valueOf(defaultView));

            // The sort index is stored as text, so a sortIndex of 3 becomes "3".
            hdr.getCell(SORT_INDEX).setValue(String.valueOf(sortIndex));

        } catch (CellNotFoundException e) {
            trace.error(e.getMessage());
        }

    }

    /**
     * These getters return the cell names, not the values held in the cells.
     */
    public String getViewFilePathField() {
        return VIEW_FILE_PATH_FIELD;
    }

    public String getRelativeViewFilePathField() {
        return RELATIVE_VIEW_FILE_PATH_FIELD;
    }

    public String getDisplayNameField() {
        return DISPLAY_NAME_FIELD;
    }

    public String getActionInstanceField() {
        return ACTION_INSTANCE_FIELD;
    }

    public String getActionCategoryField() {
        return ACTION_CATEGORY_FIELD;
    }

    public String getActionTypeField() {
        return ACTION_TYPE_FIELD;
    }

    public String getSupportedUiTypesField() {
        return SUPPORTED_UI_TYPES_FIELD;
    }

    public String getDownloadableField() {
        return DOWNLOADABLE_FIELD;
    }

    public String getDefaultViewField() {
        return DEFAULT_VIEW_FIELD;
    }
}
