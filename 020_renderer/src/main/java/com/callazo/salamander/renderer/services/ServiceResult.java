/*
 * Carries one request's outcome from a service back to whoever reads getResult. Each constructor
 * fixes the type and sets wasSuccessful according to the data it is given. A service can still
 * change the success flag or the written file afterwards through the two setters, while the
 * message and the exception stay as constructed.
 */
package com.callazo.salamander.renderer.services;

import com.callazo.salamander.renderer.RendererResult;

import java.io.File;

/**
 * The result a service stores on a request. A result made with a file starts successful; one made
 * with a message, or with the type alone, starts unsuccessful.
 */
public class ServiceResult implements RendererResult {

    private Service.Type type;
    private boolean wasSuccessful;
    private File actualDestinationFile;
    private String message;
    private Exception exception;

    /**
     * Neither a file, a message nor an exception is set, so toString gives, for example,
     * "SCHEMATIC failed: null".
     */
    public ServiceResult(Service.Type type) {
        this.type = type;
        this.wasSuccessful = false;
    }

    public ServiceResult(Service.Type type, File actualDestinationFile) {
        this.type = type;
        this.actualDestinationFile = actualDestinationFile;
        this.wasSuccessful = true;
    }

    /**
     * The exception may be null when the failure is a known condition rather than a thrown error,
     * as the services do for a missing driver or an empty attachment.
     */
    public ServiceResult(Service.Type type, String message, Exception exception) {
        this.type = type;
        this.message = message;
        this.exception = exception;
        this.wasSuccessful = false;
    }

    @Override
    public Service.Type getType() {
        return type;
    }

    @Override
    public boolean wasSuccessful() {
        return wasSuccessful;
    }

    public void setWasSuccessful(boolean wasSuccessful) {
        this.wasSuccessful = wasSuccessful;
    }

    @Override
    public File getActualDestinationFile() {
        return actualDestinationFile;
    }

    public void setActualDestinationFile(File actualDestinationFile) {
        this.actualDestinationFile = actualDestinationFile;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        if (wasSuccessful) {
            return type + ": " + actualDestinationFile;
        }
        // Example: type DRIVER with the message "Unable to find driver X" and no exception gives
        // "DRIVER failed: Unable to find driver X".
        return type + " failed: " + message + (exception != null ? " (" + exception + ")" : "");
    }
}
