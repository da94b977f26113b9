/*
 * Requests a bacview2 view render: the constructor fixes the view type and takes vendors,
 * permissions and the saveAsPreFiveZeroVersion flag from the connection's info, so initialize only
 * has to supply equipment, output file and admin password.
 */
package com.callazo.salamander.renderer.requests.view;

import com.callazo.salamander.common.renderer.ViewType;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.view.BacviewService;

import java.io.File;

public class BacviewServiceRequest extends ViewRequest implements BacviewService.Request {

    private String adminPassword;

    public BacviewServiceRequest(SalConnection connection, RendererObserver observer, boolean isViewBuilderUIVisible, String createdBy) {
        super(connection, observer, createdBy, ViewType.bacview2, connection.getConnectionInfo().getSupportedVendors(),
                connection.getConnectionInfo().getPermissionsId(),
                connection.getConnectionInfo().shouldSaveAsPreFiveZeroVersion(), isViewBuilderUIVisible);
    }

    @Override
    public Service.Type getType() {
        return Service.Type.BACVIEW;
    }

    /**
     * Sets the three per-job values in one call; the admin password is stored as given and handed
     * back unchanged by getAdminPassword. Preview and view size are not set here and keep their
     * defaults.
     */
    public void initialize(Equipment equipment, String adminPassword, File destinationFile) {
        setEquipment(equipment);
        setDestinationFile(destinationFile);
        setAdminPassword(adminPassword);
    }

    @Override
    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }
}
