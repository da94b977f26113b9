/*
 * Requests a general view render of one graphic: unlike the bacview2 and equipmentTouch requests,
 * the caller passes view type, vendors, permissions and the save-format flag straight through to
 * ViewRequest. initialize sets equipment, output file, size, preview, graphic identifier and the
 * background-sizing flag together, while width and height are separate and stay 0 until their
 * setters run. getType reports Service.Type.VIEW.
 */
package com.callazo.salamander.renderer.requests.view;

import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.salamander.common.renderer.ViewSize;
import com.callazo.salamander.common.renderer.ViewType;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.view.ViewService;

import java.io.File;

public class ViewServiceRequest extends ViewRequest implements ViewService.Request {

    private int height;
    private int width;
    /**
     * Names the graphic to render; passed in by initialize and returned unchanged by
     * getIdentifier.
     */
    private GraphicIdentifier identifier;
    private boolean shouldSizeGraphicBasedOnBackground;

    public ViewServiceRequest(SalConnection connection, RendererObserver observer, String creator, ViewType viewType,
                              SupportedVendors supportedVendors, PermissionsId permissionsId, boolean saveAsPreFiveZeroVersion,
                              boolean isViewBuilderUIVisible) {
        super(connection, observer, creator, viewType, supportedVendors, permissionsId, saveAsPreFiveZeroVersion,
                isViewBuilderUIVisible);
    }

    /**
     * Overwrites all six values on each call; nothing else, such as width, height or the lock
     * state, is changed.
     */
    public void initialize(Equipment equipment, File destinationFile, ViewSize viewSize, boolean isPreview, GraphicIdentifier identifier,
                           boolean shouldSizeGraphicBasedOnBackground) {
        setEquipment(equipment);
        setDestinationFile(destinationFile);
        setViewSize(viewSize);
        setPreview(isPreview);
        setIdentifier(identifier);
        setShouldSizeGraphicBasedOnBackground(shouldSizeGraphicBasedOnBackground);
    }

    /**
     * Zero unless setHeight was called; initialize does not derive it from the view size.
     */
    @Override
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Like height, zero until setWidth runs.
     */
    @Override
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public Service.Type getType() {
        return Service.Type.VIEW;
    }

    @Override
    public GraphicIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(GraphicIdentifier identifier) {
        this.identifier = identifier;
    }

    public boolean shouldSizeGraphicBasedOnBackground() {
        return shouldSizeGraphicBasedOnBackground;
    }

    public void setShouldSizeGraphicBasedOnBackground(boolean shouldSizeGraphicBasedOnBackground) {
        this.shouldSizeGraphicBasedOnBackground = shouldSizeGraphicBasedOnBackground;
    }
}
