package com.callazo.salamander.renderer.requests;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.services.Service;

import java.io.File;

/**
 * One piece of work queued on the Renderer. Its type picks the service that runs it; the service
 * stores the outcome on the request with setResult.
 */
public interface BaseRequest {

    public Service.Type getType();

    public RendererObserver getObserver();

    public SalConnection getConnection();

    public Equipment getEquipment();

    public File getDestinationFile();

    /**
     * The folder the service works in; the destination file's folder unless set otherwise.
     */
    public File getRendererFolder();

    public RendererResult getResult();

    public void setResult(RendererResult result);
}
