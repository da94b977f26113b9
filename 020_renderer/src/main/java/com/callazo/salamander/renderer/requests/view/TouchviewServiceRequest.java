/*
 * Requests an equipmentTouch view render: the constructor fixes the view type and reads vendors,
 * permissions and the saveAsPreFiveZeroVersion flag from the connection's info, leaving only
 * equipment and output file for initialize.
 */
package com.callazo.salamander.renderer.requests.view;

import com.callazo.salamander.common.renderer.ViewType;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.view.TouchviewService;

import java.io.File;

public class TouchviewServiceRequest extends ViewRequest implements TouchviewService.Request {

    public TouchviewServiceRequest(SalConnection connection, RendererObserver observer, boolean isViewBuilderUIVisible, String createdBy) {
        super(connection, observer, createdBy, ViewType.equipmentTouch, connection.getConnectionInfo().getSupportedVendors(),
                connection.getConnectionInfo().getPermissionsId(),
                connection.getConnectionInfo().shouldSaveAsPreFiveZeroVersion(), isViewBuilderUIVisible);
    }

    @Override
    public Service.Type getType() {
        return Service.Type.TOUCHVIEW;
    }

    /**
     * Unlike the bacview2 request there is no admin password; preview and view size stay at their
     * defaults since neither is set here.
     */
    public void initialize(Equipment equipment, File destinationFile) {
        setEquipment(equipment);
        setDestinationFile(destinationFile);
    }
}
