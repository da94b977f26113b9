/*
 * Runs DRIVER requests. run reports the start of the request, checks that the request can name a
 * driver, looks the driver up through the request's connection, writes its bytes to the
 * destination file, stores the result on the request and then reports completion. A thrown
 * exception becomes an unsuccessful result, so requestComplete follows either way. A request of
 * another kind gets a serviceError instead, and no result is stored on it. busy is true only while
 * run is working.
 */
package com.callazo.salamander.renderer.services.driver;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.Driver;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;

import java.io.File;

/**
 * Writes the driver the equipment has selected, as held in the equipment's library, to the
 * request's destination file.
 */
public class DriverService implements Service {

    private Type myType = Type.DRIVER;
    /**
     * The last request that run accepted; getRequest keeps returning it after run ends.
     */
    private Request myRequest;
    private boolean busy;

    @Override
    public void startup(RendererObserver observer) {
        observer.startingService(myType);
    }

    @Override
    public void stop(RendererObserver observer) {
    }

    @Override
    public void run(BaseRequest request, ServiceProgress progress) {
        RendererObserver observer = request.getObserver();
        // The request's own progress starts at 0; the overall figure is the pass's share done, so
        // 1 of 5 requests gives 20.
        observer.reportProgress(request, 0, progress.getOverallComplete());
        busy = true;
        if (request instanceof Request) {
            myRequest = (Request) request;
            RendererResult result;
            try {
                result = writeDriver(myRequest);
            } catch (Exception e) {
                result = new ServiceResult(myType, "Failed to write driver", e);
            }
            // Stored before requestComplete so the observer can read the result when it is
            // notified.
            request.setResult(result);
            observer.requestComplete(request);
        } else {
            Exception exception = new Exception("Class not supported " + request);
            observer.serviceError(myType, new ServiceResult(myType, "incorrect request is being made to the DriverService", exception));
        }
        busy = false;
    }

    private RendererResult writeDriver(Request request) throws Exception {
        Equipment equipment = request.getEquipment();
        String driverName = request.getDriverName();
        // A null or empty name means no driver is selected; this is reported as a failure naming
        // the equipment, without an exception.
        if (driverName == null || driverName.length() == 0) {
            return new ServiceResult(myType, "No driver is selected for " + equipment.getDisplayName(), null);
        }
        // The lookup key is the equipment's type and version together with the selected driver
        // name.
        Driver driver = request.getConnection().getDriver(equipment.getType(), equipment.getVersion(), driverName);
        // Not finding a driver is reported as a failure result, not thrown.
        if (driver == null) {
            return new ServiceResult(myType, "Unable to find driver " + driverName, null);
        }
        File destinationFile = request.getDestinationFile();
        // Creates any missing parent folders first; the absolute form gives a parent even for a
        // bare file name.
        destinationFile.getAbsoluteFile().getParentFile().mkdirs();
        StringUtility.saveByteArray(driver.getData(), destinationFile);
        return new ServiceResult(myType, destinationFile);
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public BaseRequest getRequest() {
        return myRequest;
    }

    @Override
    public Type getType() {
        return myType;
    }

    public interface Request extends BaseRequest {
        String getDriverName();
    }
}
