/*
 * Declares what a view renderer reads from a request: size and type, equipment, preview and
 * visibility flags, vendor, permission and save-format options, and the two interaction objects.
 * ViewRequest implements it and answers both interaction getters with itself unless a separate
 * save interaction is installed.
 */
package com.callazo.salamander.renderer.requests.view;

import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.salamander.common.renderer.ViewCreatorInteraction;
import com.callazo.salamander.common.renderer.ViewSaveInteraction;
import com.callazo.salamander.common.renderer.ViewSize;
import com.callazo.salamander.common.renderer.ViewType;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.requests.BaseRequest;

public interface BaseViewRequest extends BaseRequest {
    ViewSize getViewSize();
    ViewType getViewType();
    @Override
    Equipment getEquipment();
    ViewCreatorInteraction getCreatorInteraction();
    ViewSaveInteraction getSaveInteraction();
    boolean isPreview();
    SupportedVendors getSupportedVendors();
    PermissionsId getPermissionsId();
    boolean shouldSaveAsPreFiveZeroVersion();
    boolean isViewBuilderUIVisible();
}
