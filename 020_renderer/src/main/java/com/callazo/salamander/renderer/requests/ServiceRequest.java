/*
 * Holds the state that every request type shares, so each subclass supplies only getType and its
 * own fields. Subclasses fill in the equipment and the destination through the setters, either in
 * their constructor or in an initialize method called after it. A service then reads the getters
 * and stores its outcome with setResult, which getResult later hands back to whoever queued the
 * request.
 */
package com.callazo.salamander.renderer.requests;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;

import java.io.File;

/**
 * Common state of the requests: the connection, the observer, the equipment, the destination file
 * and, once run, the result.
 */
public abstract class ServiceRequest implements BaseRequest {

    /**
     * Protected so subclasses can read these directly; the constructor fixes connection and
     * observer, and setEquipment sets equipment.
     */
    protected SalConnection connection;
    protected RendererObserver observer;
    protected Equipment equipment;
    private File destinationFile;
    private File rendererFolder;
    private RendererResult result;

    public ServiceRequest(SalConnection connection, RendererObserver observer) {
        this.connection = connection;
        this.observer = observer;
    }

    @Override
    public RendererObserver getObserver() {
        return observer;
    }

    @Override
    public SalConnection getConnection() {
        return connection;
    }

    @Override
    public Equipment getEquipment() {
        return equipment;
    }

    public void setEquipment(Equipment equipment) {
        this.equipment = equipment;
    }

    @Override
    public File getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(File destinationFile) {
        this.destinationFile = destinationFile;
    }

    /**
     * The folder set with setRendererFolder, else the destination file's folder, else null.
     */
    @Override
    public File getRendererFolder() {
        if (rendererFolder != null) {
            return rendererFolder;
        }
        // Example: a destination of out/a.dxf gives the absolute out folder. Taking the absolute
        // form first keeps a bare name such as a.dxf from giving a null parent.
        if (destinationFile != null) {
            return destinationFile.getAbsoluteFile().getParentFile();
        }
        return null;
    }

    public void setRendererFolder(File rendererFolder) {
        this.rendererFolder = rendererFolder;
    }

    @Override
    public RendererResult getResult() {
        return result;
    }

    @Override
    public void setResult(RendererResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // getType comes from the subclass, so the text names both the concrete request class and
        // its service type.
        return getClass().getSimpleName() + "[" + getType() + ", " + destinationFile + "]";
    }
}
