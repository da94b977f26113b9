package com.callazo.salamander.renderer;

import com.callazo.salamander.renderer.services.Service;

import java.io.File;

/**
 * The outcome of one request: the file it produced, or a message and the exception that stopped
 * it.
 */
public interface RendererResult {

    public Service.Type getType();

    public boolean wasSuccessful();

    /**
     * The file that was really written; it may differ from the request's destination file (for
     * example a preview image taken out of it). Null when nothing was written.
     */
    public File getActualDestinationFile();

    public String getMessage();

    public Exception getException();
}
