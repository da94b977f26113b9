/*
 * Wraps one ViewRendererAPI so renderer services can build a view from scratch or reopen and
 * resave an existing one, with each service supplying interactions, permission inputs and content
 * through the Generator callbacks. Every public operation is synchronized on this object, so only
 * one of them drives the API at a time, and each operation that opens or creates a view closes it
 * in a finally block. Permissions given to the API combine the vendor permissions with the
 * equipment's per-file-type settings.
 */
package com.callazo.salamander.renderer.services.view;

import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.salamander.common.PermissionsUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.common.renderer.ViewCreatorInteraction;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.common.renderer.ViewSaveInteraction;
import com.callazo.salamander.common.renderer.ViewType;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.FilePermissions;
import com.callazo.salamander.foundation.project.FilePermissionsGroup;
import com.callazo.salamander.foundation.types.PermissionsFileType;
import com.callazo.salamander.renderer.RendererObserver;

import java.io.File;
import java.io.InputStream;

/**
 * A common class which abstracts interactions between the primary renderer services and
 * a ViewRendererAPI instance.
 */
public class ViewFileRenderer {
	private ViewRendererAPI viewApi;
	/**
	 * Set by start and checked by stop, so the API is stopped only after a start.
	 */
	private boolean started;

	public ViewFileRenderer(ViewRendererAPI viewApi) {
		this.started = false;
		this.viewApi = viewApi;
	}

	public synchronized void start(RendererObserver obs) {
		if (!started) {
			started = true;
		}
	}

	public synchronized void stop(RendererObserver obs) {
		if (started) {
			viewApi.stop();
		}
	}

	/**
	 * The steps run in the order createNewView, permissions (only when the builder UI is hidden),
	 * assembleViewScreen, then saveView. If the generator returns false, the view file is deleted
	 * instead of saved, and closeView runs even after an exception.
	 */
	public synchronized void createView(Generator generator, Equipment equipment) throws Exception {
		viewApi.createNewView(generator.getCreatorInteraction());
		try {
			if (!generator.isViewBuilderUIVisible()) {
				Permissions permissions = handlePermissions(generator, equipment);
				viewApi.setPermissions(generator.getSupportedVendors(), generator.getPermissionsId(), permissions);
			}

			if (generator.assembleViewScreen(viewApi)) {
				viewApi.saveView(generator.getSaveInteraction(), 
						generator.getCreatorInteraction().viewIsLockedFromUser(),
						generator.getCreatorInteraction().getViewCreator(),
						generator.shouldSaveAsPreFiveZeroVersion(), generator.isViewBuilderUIVisible());
			} else {
				generator.getViewFile().delete();
			}
		} finally {
			viewApi.closeView();
		}
	}

	public synchronized void createViewFromExisting(InputStream inStream, String viewName, ViewType viewType,
			Equipment equipment, Generator generator) throws Exception {
		// The stream is copied to a temporary file because openAndResaveView works on files; the
		// temporary file is deleted afterwards whether or not resaving succeeds.
		byte[] filebytes = StringUtility.getBytesFromInputStream(inStream);
		File tempFile = File.createTempFile(viewName, "");
		try {
			StringUtility.saveByteArray(filebytes, tempFile);
			openAndResaveView(tempFile, viewName, viewType, equipment, generator);
		} finally {
			tempFile.delete();
		}
	}

	public synchronized void openAndResaveView(File viewFile, String viewName, ViewType viewType, 
			Equipment equipment, Generator generator) {
		viewApi.openView(viewFile, viewName, viewType);
		try {
			// The equipment XML is embedded before saving, so the saved view carries it.
			viewApi.embedEquipmentXml(equipment);
			
			if (!generator.isViewBuilderUIVisible()) {
				viewApi.setPermissions(generator.getSupportedVendors(), generator.getPermissionsId(),
						handlePermissions(generator, equipment));
			}

			viewApi.saveView(generator.getSaveInteraction(), generator.getCreatorInteraction().viewIsLockedFromUser(),
					generator.getCreatorInteraction().getViewCreator(), generator.shouldSaveAsPreFiveZeroVersion(),
					generator.isViewBuilderUIVisible());
		} finally {
			viewApi.closeView();
		}
	}

	/**
	 * Starts from the permissions for the generator's vendors and, when the equipment has a
	 * permissions group, applies that group's upload, download, view-logic and edit flags for the
	 * generator's file type. With no group, the vendor permissions are returned unchanged.
	 */
	private Permissions handlePermissions(Generator generator, Equipment equipment) {
		Permissions permissions = PermissionsUtility.getPermissions(generator.getSupportedVendors());
		FilePermissionsGroup permissionsGroup = equipment.getPermissionsGroup();
		
		if (permissionsGroup != null){
			FilePermissions graphicPermissionsFromSal = 
				permissionsGroup.getPermissionsByFileType(generator.getPermissionsFileType());
			PermissionsUtility.applySettingsFromSal(permissions, graphicPermissionsFromSal.isPermitUpload(), 
					graphicPermissionsFromSal.isPermitDownload(), 
					graphicPermissionsFromSal.isPermitViewLogic(), 
					graphicPermissionsFromSal.isPermitEdit());
		}
		
		return permissions;
	}

	/**
	 * Callbacks through which a service supplies the interactions, content, target file and
	 * permission inputs for one view operation.
	 */
	public interface Generator {
		public ViewCreatorInteraction getCreatorInteraction();
		public ViewSaveInteraction getSaveInteraction();
		public boolean assembleViewScreen(ViewRendererAPI viewApi) throws Exception;
		public File getViewFile();
		public SupportedVendors getSupportedVendors();
		public PermissionsId getPermissionsId();
		public PermissionsFileType getPermissionsFileType();
		public boolean shouldSaveAsPreFiveZeroVersion();
		public boolean isViewBuilderUIVisible();
	}
}
