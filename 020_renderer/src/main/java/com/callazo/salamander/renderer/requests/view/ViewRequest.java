/*
 * Shared base for view render requests: it holds the view settings a renderer reads and also acts
 * as its own creator and save interaction. The constructor fills creator, last-edited flag, view
 * type, lock state and format options once; subclasses then set equipment and destination in their
 * initialize methods. Save callbacks are no-ops here, so a caller that needs them handled installs
 * another ViewSaveInteraction with setViewSaveInteraction.
 */
package com.callazo.salamander.renderer.requests.view;

import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.salamander.common.renderer.ViewCreatorInteraction;
import com.callazo.salamander.common.renderer.ViewSaveInteraction;
import com.callazo.salamander.common.renderer.ViewSize;
import com.callazo.salamander.common.renderer.ViewType;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.ServiceRequest;

import java.io.File;
import java.util.Locale;

public abstract class ViewRequest extends ServiceRequest implements BaseViewRequest, ViewCreatorInteraction, ViewSaveInteraction {

    private boolean isPreview;
    private String creator;
    private ViewSize viewSize;
    private ViewType viewType;
    private boolean viewIsLockedFromUser;
    private boolean isForInternalUse;
    private String lastEditedByFlag;
    private SupportedVendors supportedVendors;
    private PermissionsId permissionsId;

    /**
     * Public as well as settable, so a value written directly here is what
     * shouldSaveAsPreFiveZeroVersion returns.
     */
    public boolean saveAsPreFiveZeroVersion;
    public boolean isViewBuilderUIVisible;

    private ViewSaveInteraction viewSaveInteraction;

    /**
     * The same creator string seeds both creator and lastEditedByFlag; they are separate fields
     * afterwards, so a later setCreator does not change the last-edited flag. The lock flag comes
     * from the connection's info, not from an argument.
     */
    public ViewRequest(SalConnection connection, RendererObserver observer, String creator, ViewType viewType,
                       SupportedVendors supportedVendors, PermissionsId permissionId, boolean saveAsPreFiveZeroVersion,
                       boolean isViewBuilderUIVisible) {
        super(connection, observer);
        setCreator(creator);
        setLastEditedByFlag(creator);
        // True for every request built through this constructor; only setForInternalUse changes
        // it.
        setForInternalUse(true);
        setViewType(viewType);
        setViewIsLockedFromUser(connection.getConnectionInfo().lockView());
        setSupportedVendors(supportedVendors);
        setPermissionsId(permissionId);
        setSaveAsPreFiveZeroVersion(saveAsPreFiveZeroVersion);
        setIsViewBuilderUIVisible(isViewBuilderUIVisible);
    }

    @Override
    public Equipment getEquipment() {
        return equipment;
    }

    @Override
    public void setEquipment(Equipment equipment) {
        this.equipment = equipment;
    }

    @Override
    public boolean isPreview() {
        return isPreview;
    }

    public void setPreview(boolean preview) {
        isPreview = preview;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    @Override
    public ViewSize getViewSize() {
        return viewSize;
    }

    public void setViewSize(ViewSize viewSize) {
        this.viewSize = viewSize;
    }

    @Override
    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    @Override
    public SupportedVendors getSupportedVendors() {
        return supportedVendors;
    }

    public void setSupportedVendors(SupportedVendors supportedVendors) {
        this.supportedVendors = supportedVendors;
    }

    @Override
    public PermissionsId getPermissionsId() {
        return permissionsId;
    }

    public void setPermissionsId(PermissionsId permissionsId) {
        this.permissionsId = permissionsId;
    }

    @Override
    public boolean shouldSaveAsPreFiveZeroVersion() {
        return this.saveAsPreFiveZeroVersion;
    }

    public void setSaveAsPreFiveZeroVersion(boolean saveAsPreFiveZeroVersion) {
        this.saveAsPreFiveZeroVersion = saveAsPreFiveZeroVersion;
    }

    @Override
    public boolean isViewBuilderUIVisible() {
        return isViewBuilderUIVisible;
    }

    public void setIsViewBuilderUIVisible(boolean isViewBuilderUIVisible) {
        this.isViewBuilderUIVisible = isViewBuilderUIVisible;
    }

    @Override
    public ViewCreatorInteraction getCreatorInteraction() {
        return this;
    }

    /**
     * Returns the same viewType field as getViewType.
     */
    public ViewType requestedViewType() {
        return viewType;
    }

    public boolean isForInternalUse() {
        return isForInternalUse;
    }

    public void setForInternalUse(boolean forInternalUse) {
        isForInternalUse = forInternalUse;
    }

    @Override
    public String getViewCreator() {
        // Delegates to getCreator, so it follows any later setCreator.
        return this.getCreator();
    }

    @Override
    public boolean viewIsLockedFromUser() {
        return viewIsLockedFromUser;
    }

    public void setViewIsLockedFromUser(boolean viewIsLockedFromUser) {
        this.viewIsLockedFromUser = viewIsLockedFromUser;
    }

    /**
     * Read from the equipment on each call, so equipment must be set first.
     */
    public Locale getLocale() {
        return equipment.getLocale();
    }

    @Override
    public ViewSaveInteraction getSaveInteraction() {
        // With no separate interaction installed, this object answers save callbacks itself;
        // setting null restores that fallback.
        if (viewSaveInteraction == null) {
            return this;
        }
        return viewSaveInteraction;
    }

    public void setViewSaveInteraction(ViewSaveInteraction viewSaveInteraction) {
        this.viewSaveInteraction = viewSaveInteraction;
    }

    /**
     * Ignored here, as are warnUserFileIsReadOnly and notifySaveFailed, so these events are
     * dropped while this object serves as the save interaction.
     */
    public void informUserDocumentIsAlreadyOpenCannotOverwrite(File path) {
        // do nothing
    }

    public void warnUserFileIsReadOnly(File path) {
        // do nothing
    }

    /**
     * Built from the destination file at call time, so a subclass initialize or setDestinationFile
     * must have run first.
     */
    public String getSavePath() {
        return this.getDestinationFile().getAbsolutePath();
    }

    public void notifySaveFailed(File savePathFile) {
        // do nothing
    }

    public String getLastEditedByFlag() {
        return lastEditedByFlag;
    }

    /**
     * Starts as the constructor's creator; change it here when the editor differs from the
     * original creator.
     */
    public void setLastEditedByFlag(String lastEditedByFlag) {
        this.lastEditedByFlag = lastEditedByFlag;
    }

}
