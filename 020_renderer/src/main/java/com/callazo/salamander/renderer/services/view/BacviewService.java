/*
 * Builds the BACview file for a piece of equipment in one of two ways, chosen by whether the
 * request's connection supports BACview HTML. With HTML support, ViewFileRenderer.createView
 * builds a new view and calls back into assembleViewScreen for the content. Without it, the stored
 * BACview file is downloaded, written to the destination and reopened and resaved. run stores the
 * request in myRequest, and every Generator callback reads its interactions, vendors and flags
 * from it, so those callbacks depend on run having accepted a Request first.
 */
package com.callazo.salamander.renderer.services.view;

import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.salamander.common.renderer.ControlProgramDescriptor;
import com.callazo.salamander.common.renderer.MicroblockDescriptor;
import com.callazo.salamander.common.renderer.ViewCreatorInteraction;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.common.renderer.ViewSaveInteraction;
import com.callazo.salamander.common.renderer.ViewType;
import com.callazo.salamander.foundation.project.Bacview;
import com.callazo.salamander.foundation.project.BacviewAlarm;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.types.PermissionsFileType;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.view.BaseViewRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;
import com.callazo.salamander.renderer.services.logic.LogicService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class BacviewService implements Service, ViewFileRenderer.Generator {
	private ViewFileRenderer viewFileRenderer;
	private LogicService logicService;

	/**
	 * Set only by run when the request is a Request, and kept after run returns; the Generator
	 * callbacks and getPermissions all dereference it.
	 */
	private Request myRequest;
	/**
	 * Raised at the start of run and lowered at its end, also after a failed request, because the
	 * catch block does not rethrow.
	 */
	private boolean busy;
	private Type myType = Type.BACVIEW;

	public BacviewService(ViewFileRenderer viewFileRenderer, LogicService logicService) {	
		this.viewFileRenderer = viewFileRenderer;
		this.logicService = logicService;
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
		// Read before the type check, so even a request of the wrong type must carry a connection.
		boolean supportBacviewHtml = request.getConnection().getConnectionInfo().supportsBacviewHtml();

		busy = true;
		// A request of any other type gets no result and no requestComplete callback; the error
		// goes to serviceError instead.
		if (request instanceof Request) {
			myRequest = (Request) request;
			try {
				if (supportBacviewHtml){
					result = createBacviewFileFromHtml(myRequest);
				} else {
					result = createBacviewFromFile(myRequest);
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = new ServiceResult(Service.Type.BACVIEW, "Failed to create BACview", e);       
			}
			request.setResult(result);
			observer.requestComplete(request);
		} else {         
			Exception exception = new Exception("Class not supported " + request);
			String message = "incorrect request is being made to the LogicService";
			result = new ServiceResult(Service.Type.BACVIEW, message, exception);       
			observer.serviceError(myType, result);
		}
		busy = false;
	}

	private RendererResult createBacviewFileFromHtml(Request request) throws Exception {
		// createView calls back into assembleViewScreen and the getters here, which read
		// myRequest, so run must set myRequest before this call.
		viewFileRenderer.createView(this, request.getEquipment());		
		return new ServiceResult(Service.Type.BACVIEW, request.getDestinationFile());
	}

	private RendererResult createBacviewFromFile(Request request) throws Exception {
		Equipment equipment = request.getEquipment();
		// With no stored file nothing is written, yet the result still names the destination file.
		if (equipment.hasBacviewFile()) {
			byte[] fileBytes = request.getConnection().getBacviewFile(equipment.getType(), equipment.getVersion(),
					BacviewFileIdentifier.base);
			// The downloaded bytes are written to disk first because openAndResaveView opens the
			// view from a file; the finally closes the stream even if write fails.
			OutputStream outStream = new FileOutputStream(request.getDestinationFile());
			try {
				outStream.write(fileBytes);
			} finally {
				outStream.close();
			}
			// Reopening and saving embeds the equipment XML and, when the builder UI is hidden,
			// the computed permissions into the downloaded view.
			viewFileRenderer.openAndResaveView(request.getDestinationFile(),
					request.getDestinationFile().getName(), ViewType.bacview2, equipment, this);
		}
		return new ServiceResult(Service.Type.BACVIEW, request.getDestinationFile());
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
     * Starts from the license-wide permissions and replaces them with the vendor set's active
     * permissions only when the license supports target vendors and the request names at least one
     * vendor. Null or empty vendors keep the license permissions, and a PermissionsException is
     * printed while the license permissions are returned.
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
        return ViewType.bacview2;
    }

    @Override
	public boolean assembleViewScreen(ViewRendererAPI viewApi) throws Exception {      
		Equipment equipment = myRequest.getEquipment();

		Bacview bacview = equipment.getBacview();	
		bacview.setAdminPassword(myRequest.getAdminPassword());

        Element bacviewElement;
        // With unitary naming, input object names are rewritten before the XML is streamed to the
        // view.
        if (equipment.isUseUnitaryNaming()) {
            bacviewElement = appendProgramNumberToInputs(bacview);
        } else {
            bacviewElement = bacview.asXML();
        }

        // The element is serialized and encoded as UTF-8 bytes because addContentToBacview takes a
        // stream.
        InputStream xhtmlStream = new ByteArrayInputStream(bacviewElement.asXML().getBytes("UTF-8"));
        viewApi.addContentToBacview(xhtmlStream);

		List<ViewRendererAPI.GenericBacviewAlarm> alarms = equipment.buildBacviewAlarmList();

      viewApi.addListOfAlarmsToActiveBacview(alarms);
		 
		viewApi.embedEquipmentXml(equipment);
		
		return true;
	}

	/**
	 * Builds a control program for the equipment from the connection's vendors and permissions id.
	 * It keeps each microblock whose network_visible property is "true" in any letter case and
	 * whose alarm is enabled, turning it into an alarm with its display name, its description and
	 * the horn off.
	 */
	private List<ViewRendererAPI.GenericBacviewAlarm> getAlarms(Equipment equipment) throws Exception {
		List<ViewRendererAPI.GenericBacviewAlarm> alarms = new Vector<ViewRendererAPI.GenericBacviewAlarm>();
		SupportedVendors supportedVendors = 
			equipment.getConnection().getConnectionInfo().getSupportedVendors(); 
		PermissionsId permissionsId =
			equipment.getConnection().getConnectionInfo().getPermissionsId(); 
		ControlProgramDescriptor cp = 
			logicService.createControlProgram(equipment, "EquipmentBuilder", supportedVendors, permissionsId, false);
		List<MicroblockDescriptor> microblocks = cp.getMicroblocks();
		for (MicroblockDescriptor microblock : microblocks) {
            String gqlQuery = "network_visible";
            String netVisible = microblock.getProperty(gqlQuery);

            if ("true".equalsIgnoreCase(netVisible)){
               if (microblock.isAlarmEnable(null)){
                  String alarmID = microblock.getDisplayName();
                  String description = microblock.getDescription();
                  boolean useHorn = false;
                  alarms.add(new BacviewAlarm(alarmID, description, useHorn));
               }
            }
         }
		return alarms;
	}

   /**
    * Adds a _1 suffix to the object_name of every input element anywhere in the tree that has that
    * attribute, and skips names already ending in _1: zone_temp becomes zone_temp_1, while sat_1
    * stays as it is. The element is edited in place and returned.
    */
   private Element appendProgramNumberToInputs(Bacview bacview) throws UnsupportedEncodingException {
      Element bacviewElement = bacview.asXML();
      List<Element> controls =  bacviewElement.selectNodes("//input[@object_name]");
      for (Element control: controls){
         String oldObjectName =  control.attributeValue("object_name");
         if (!oldObjectName.endsWith("_1")) control.addAttribute("object_name", (oldObjectName + "_1"));
      }
      return bacviewElement;
   }


	/**
	 * Adds the admin password that assembleViewScreen writes into the BACview model.
	 */
	public interface Request extends BaseViewRequest { 
		public String getAdminPassword();
	}
}
