package com.callazo.salamander.renderer.requests.driver;

import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.ServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.driver.DriverService;

import java.io.File;

/**
 * Request for the DRIVER service: writes the equipment's selected driver to the destination file.
 * The connection is the equipment's own.
 */
public class DriverServiceRequest extends ServiceRequest implements DriverService.Request {

    public DriverServiceRequest(Equipment equipment, RendererObserver observer, File destinationFile) {
        super(equipment.getConnection(), observer);
        setEquipment(equipment);
        setDestinationFile(destinationFile);
    }

    @Override
    public Service.Type getType() {
        return Service.Type.DRIVER;
    }

    @Override
    public String getDriverName() {
        return getEquipment().getSelectedDriverName();
    }
}
