/*
 * A two-step request for the CCN service. The constructor fixes only the connection and the
 * observer. initialize then fills in the equipment, the folder, the file name and the three names
 * that CcnPicDefService reads through the getters. Until initialize runs, those getters and
 * getDestinationFile return null.
 */
package com.callazo.salamander.renderer.requests.ccn;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.ServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ccn.CcnPicDefService;

import java.io.File;

/**
 * Request for the CCN service: the pic-def file of one equipment, written as picDefName into the
 * renderer folder.
 */
public class CcnPicDefServiceRequest extends ServiceRequest implements CcnPicDefService.Request {

    /**
     * These names are passed straight through to the service; this class neither checks nor
     * changes them.
     */
    private String picDefName;
    private String englishEquipmentName;
    private String metricEquipmentName;
    private String viewName;

    public CcnPicDefServiceRequest(SalConnection connection, RendererObserver observer) {
        super(connection, observer);
    }

    /**
     * The destination is RENDERER_FOLDER/picDefName.
     */
    public void initialize(Equipment equipment, File rendererFolder, String picDefName, String englishEquipmentName,
                           String metricEquipmentName, String viewName) {
        setEquipment(equipment);
        // Set explicitly so that getRendererFolder returns this folder as given instead of
        // deriving it from the destination file's absolute parent.
        setRendererFolder(rendererFolder);
        // Example: a folder out and a name eq.pic give out/eq.pic as the destination.
        setDestinationFile(new File(rendererFolder, picDefName));
        this.picDefName = picDefName;
        this.englishEquipmentName = englishEquipmentName;
        this.metricEquipmentName = metricEquipmentName;
        this.viewName = viewName;
    }

    @Override
    public Service.Type getType() {
        return Service.Type.CCN;
    }

    @Override
    public String getPicDefName() {
        return picDefName;
    }

    @Override
    public String getEnglishEquipmentName() {
        return englishEquipmentName;
    }

    @Override
    public String getMetricEquipmentName() {
        return metricEquipmentName;
    }

    @Override
    public String getViewName() {
        return viewName;
    }
}
