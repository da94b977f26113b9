/*
 * Produces an equipment touch view file by downloading the equipment's stored file over the
 * request's connection, writing it to the destination file and having ViewFileRenderer reopen and
 * resave it. run stores the request in myRequest, and the Generator callbacks that
 * ViewFileRenderer invokes read their interactions, vendors and flags from it, so they rely on run
 * having accepted a Request first. A failure while creating the file becomes a failed
 * ServiceResult passed through requestComplete, and a request of another type is reported through
 * serviceError.
 */
package com.callazo.salamander.renderer.services.view;

import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.salamander.common.renderer.ViewCreatorInteraction;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.common.renderer.ViewSaveInteraction;
import com.callazo.salamander.common.renderer.ViewType;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.types.PermissionsFileType;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.view.BaseViewRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class TouchviewService implements Service, ViewFileRenderer.Generator {

	private ViewFileRenderer viewFileRenderer;

	/**
	 * Last accepted request, kept after run returns and read by each Generator callback.
	 */
	private Request myRequest;
	private boolean busy;
	private Type myType = Type.TOUCHVIEW;

	public TouchviewService(ViewFileRenderer viewFileRenderer) {
		this.viewFileRenderer = viewFileRenderer;
	}
	
    @Override
	public void startup(RendererObserver observer){
        observer.startingService(myType);
		viewFileRenderer.start(observer);
	}
	
    @Override
	public void stop(RendererObserver observer){
		viewFileRenderer.stop(observer);
	}

    @Override
	public void run(BaseRequest request, ServiceProgress progress){
		RendererObserver observer = request.getObserver();
		observer.reportProgress(request, 0, progress.getOverallComplete());
		RendererResult result = null;

		// Lowered again at the end of run on every path, because exceptions are caught inside.
		busy = true;

		// Only this interface's requests are processed; others get no result set and no
		// requestComplete callback.
		if (request instanceof Request) {
			myRequest = (Request) request;

			try {
				result = createTouchviewFromFile(myRequest);
			} catch (Exception e) {
				e.printStackTrace();
				result = new ServiceResult(Type.TOUCHVIEW, "Failed to create Equipment Touch", e);       
			}
			request.setResult(result);
			observer.requestComplete(request);
		} else {         
			Exception exception = new Exception("Class not supported " + request);
			String message = "incorrect request is being made to the TouchViewService";
			result = new ServiceResult(Type.TOUCHVIEW, message, exception);       
			observer.serviceError(myType, result);
		}
		busy = false;
	}

	private RendererResult createTouchviewFromFile(Request request) throws Exception {
		Equipment equipment = request.getEquipment();
		// Equipment without a stored touch file leaves the destination untouched, but the result
		// still names it.
		if (equipment.hasEquipmentTouch()) {
			byte[] fileBytes = request.getConnection().getEquipmentTouch(equipment.getType(), equipment.getVersion(),
					EquipmentTouchIdentifier.base);
			// The bytes go to disk first because openAndResaveView works on a file; the finally
			// closes the stream even if write throws.
			OutputStream outStream = new FileOutputStream(request.getDestinationFile());
			try {
				outStream.write(fileBytes);
			} finally {
				outStream.close();
			}
			// Resaving as ViewType.equipmentTouch embeds the equipment XML and, when the builder
			// UI is hidden, the computed permissions.
			viewFileRenderer.openAndResaveView(request.getDestinationFile(),
					request.getDestinationFile().getName(), ViewType.equipmentTouch, equipment, this);
		}
		return new ServiceResult(Type.TOUCHVIEW, request.getDestinationFile());
	}

    @Override
	public boolean isBusy(){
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

    @Override
	public ViewCreatorInteraction getCreatorInteraction() {
		return myRequest.getCreatorInteraction();
	}

    @Override
	public ViewSaveInteraction getSaveInteraction() {
		return myRequest.getSaveInteraction();
	}

    @Override
	public File getViewFile() {
		return myRequest.getDestinationFile();
	}

    @Override
	public SupportedVendors getSupportedVendors() {
		return myRequest.getSupportedVendors();
	}

    @Override
	public PermissionsId getPermissionsId() {
		return myRequest.getPermissionsId();
	}

    @Override
	public PermissionsFileType getPermissionsFileType() {
		// handlePermissions uses this type to pick this view's settings out of the equipment's
		// permissions group.
		return PermissionsFileType.bacview;
	}

    @Override
	public boolean shouldSaveAsPreFiveZeroVersion() {
		return myRequest.shouldSaveAsPreFiveZeroVersion();
	}

    @Override
	public boolean isViewBuilderUIVisible() {
		return myRequest.isViewBuilderUIVisible();
	}

    /**
     * License permissions are kept unless the license supports target vendors and the request has
     * a non-empty vendor set, whose active permissions are then used; a PermissionsException is
     * printed and the license permissions are returned.
     */
    public Permissions getPermissions() {
        Permissions permissions = License.getPermissions();

        if (License.supportsTargetVendors()) {
            try {
                SupportedVendors vendors;
                vendors = myRequest.getSupportedVendors();
                if (vendors != null && !(vendors.isEmpty())) {
                    // Get permissions specific to those defined for target HVAC vendors
                    permissions = vendors.getActivePermissions();
                }
            } catch (PermissionsException e) {
                e.printStackTrace();
            }
        }

        return permissions;
    }

    public ViewType getViewType() {
        return ViewType.equipmentTouch;
    }


    @Override
	public boolean assembleViewScreen(ViewRendererAPI viewApi) throws Exception {      
        return true;
	}	
	
	/**
	 * Adds nothing beyond the base view request; the instanceof check in run depends on this type.
	 */
	public interface Request extends BaseViewRequest { 

	}
}
