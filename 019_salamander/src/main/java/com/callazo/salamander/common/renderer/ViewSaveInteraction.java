/*
 * Callbacks used while a view is saved. They supply the save path and the last-edited-by flag, and
 * they receive notices when a file is already open, read-only, or fails to save.
 */
package com.callazo.salamander.common.renderer;

import java.io.File;

public interface ViewSaveInteraction {
    String getSavePath();

    String getLastEditedByFlag();
    void informUserDocumentIsAlreadyOpenCannotOverwrite(File file);
    void warnUserFileIsReadOnly(File file);
    void notifySaveFailed(File file);
}
