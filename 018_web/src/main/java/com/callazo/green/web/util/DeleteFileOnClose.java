package com.callazo.green.web.util;

import com.callazo.green.common.FileHelper;
import com.callazo.green.core.ui.UserSession;

import java.io.File;

/**
 * A file or directory kept while a session lives (an upload waiting for confirmation, a generated
 * download). It is put into the session under the file's absolute path and deleted when that
 * session closes.
 */
public class DeleteFileOnClose implements UserSession.Listener {
    private final File file;

    public DeleteFileOnClose(File file) {
        this.file = file;
        UserSession.addListener(this);
    }

    public void sessionActivated(UserSession session) {
    }

    public void sessionClosed(UserSession session) {
        Object current = session.get(file.getAbsolutePath());
        if (current != this) {
            if (current instanceof DeleteFileOnClose)
                UserSession.removeListener(this);
            return;
        }
        UserSession.removeListener(this);
        if (file.isDirectory())
            FileHelper.deleteDirectory(file);
        else
            file.delete();
    }
}
