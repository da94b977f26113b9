/*
 * Carries the options for a logic render job: the caller builds it with a connection and observer,
 * fills it through one of two initialize overloads plus individual setters, and the logic service
 * reads everything back through the LogicService.Request getters. Most flags are plain booleans
 * that stay false until a setter or initialize turns them on. The language is not stored but
 * looked up from the connection's preferences on each call, and getType fixes the job to
 * Service.Type.LOGIC.
 */
package com.callazo.salamander.renderer.requests.logic;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.ServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.logic.LogicService;

import java.io.File;

public class LogicServiceRequest extends ServiceRequest implements LogicService.Request {

    // If this program was run in preview to allow viewing in the GUI
    private boolean isPreview = false;
    /**
     * Defaults to false and changes only through setMakeControlProgram; neither initialize
     * overload touches it.
     */
    private boolean makeControlProgram = false;

    private String createdBy;
    /**
     * Copied from the equipment by the full initialize overload only; there is no setter, so the
     * shorter overload leaves it at its earlier value or false.
     */
    private boolean isGeneric;

    private boolean returnControlProgram;
    private boolean validateZnErrors;
    private boolean validateCompileErrors;
    private boolean enableTrendHistorian;
    private boolean validatePropertyErrors;
    private boolean generateEquipmentFileWhenErrorsExist;
    private boolean removeEquipmentPreview;
    private boolean useValueSets = false;
    private SupportedVendors supportedVendors;
    /**
     * Has no setter here, so it can only be supplied by one of the initialize calls.
     */
    private PermissionsId permissionsId;
    private boolean saveAsPreFiveZeroVersion;

    public LogicServiceRequest(SalConnection connection, RendererObserver observer) {
        super(connection, observer);
    }

    /**
     * Full setup for a job that writes to a file: every listed field is assigned, including
     * isGeneric read from the equipment, so equipment must not be null. The validation flags,
     * makeControlProgram, returnControlProgram and useValueSets are not reset and keep whatever
     * their setters gave them.
     */
    public void initialize(Equipment equipment, File destinationFile, boolean makePreview, String createdBy,
                           boolean enableTrendHistorian, boolean removeEquipmentPreview, SupportedVendors supportedVendors,
                           PermissionsId permissionsId, boolean saveAsPreFiveZeroVersion) {
        setEquipment(equipment);
        setDestinationFile(destinationFile);
        setPreview(makePreview);
        this.createdBy = createdBy;
        this.isGeneric = equipment.isGeneric();
        this.enableTrendHistorian = enableTrendHistorian;
        this.removeEquipmentPreview = removeEquipmentPreview;
        this.supportedVendors = supportedVendors;
        this.permissionsId = permissionsId;
        this.saveAsPreFiveZeroVersion = saveAsPreFiveZeroVersion;
    }

    /**
     * Shorter setup with no destination file: preview is forced off, while isGeneric and
     * removeEquipmentPreview are left untouched rather than cleared, so calling this after the
     * full overload keeps their old values. For example, a request first initialized with
     * removeEquipmentPreview true still reports true after this call.
     */
    public void initialize(Equipment equipment, String createdBy, boolean enableTrendHistorian, SupportedVendors supportedVendors,
                           PermissionsId permissionsId, boolean saveAsPreFiveZeroVersion) {
        setEquipment(equipment);
        setPreview(false);
        this.createdBy = createdBy;
        this.enableTrendHistorian = enableTrendHistorian;
        this.supportedVendors = supportedVendors;
        this.permissionsId = permissionsId;
        this.saveAsPreFiveZeroVersion = saveAsPreFiveZeroVersion;
    }

    @Override
    public boolean isPreview() {
        return isPreview;
    }

    public void setPreview(boolean preview) {
        isPreview = preview;
    }

    @Override
    public Service.Type getType() {
        return Service.Type.LOGIC;
    }

    @Override
    public boolean makeControlProgram(){
        return makeControlProgram;
    }

    public void setMakeControlProgram(boolean makeControlProgram){
        this.makeControlProgram = makeControlProgram;
    }

    @Override
    public boolean shouldReturnControlProgram() {
        return returnControlProgram;
    }

    public void setReturnControlProgram(boolean returnControlProgram) {
        this.returnControlProgram = returnControlProgram;
    }

    /**
     * Asks the connection's preferences for the current application language each time, so a
     * language change between building the request and rendering shows up in the result.
     */
    @Override
    public LanguageInfo getLanguageInfo() {
        return connection.getSalPreferences().getInternationalizationLord().getCurrentApplicationLanguageInfo();
    }

    public void setValidateForZnErrors(boolean validateZnErrors) {
        this.validateZnErrors = validateZnErrors;
    }

    @Override
    public boolean validateForZn() {
        return validateZnErrors;
    }

    public void setValidateForCompileErrors(boolean validateCompileErrors) {
        this.validateCompileErrors = validateCompileErrors;
    }

    @Override
    public boolean validateForCompileErrors() {
        return validateCompileErrors;
    }

    @Override
    public String createdBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public SupportedVendors getSupportedVendors() {
        return this.supportedVendors;
    }

    public void setSupportedVendors(SupportedVendors supportedVendors) {
        this.supportedVendors = supportedVendors;
    }

    @Override
    public PermissionsId getPermissionsId() {
        return this.permissionsId;
    }

    @Override
    public boolean shouldSaveAsPreFiveZeroVersion() {
        return this.saveAsPreFiveZeroVersion;
    }

    public void setSaveAsPreFiveZeroVersion(boolean saveAsPreFiveZeroVersion) {
        this.saveAsPreFiveZeroVersion = saveAsPreFiveZeroVersion;
    }

    public void setGenerateEquipmentFileWhenErrorsExist(boolean generateEquipmentFileWhenErrorsExist) {
        this.generateEquipmentFileWhenErrorsExist = generateEquipmentFileWhenErrorsExist;
    }

    @Override
    public boolean generateEquipmentFileWhenErrorsExist() {
        return this.generateEquipmentFileWhenErrorsExist;
    }

    public void setValidateForPropertyErrors(boolean validatePropertyErrors) {
        this.validatePropertyErrors = validatePropertyErrors;
    }

    @Override
    public boolean validateForPropertyErrors() {
        return validatePropertyErrors;
    }

    /**
     * Reflects the equipment only as of the full initialize call; later changes to the equipment
     * are not seen here.
     */
    public boolean isGeneric() {
        return isGeneric;
    }

    @Override
    public boolean shouldEnableTrendHistorian() {
        return enableTrendHistorian;
    }

    public void setEnableTrendHistorian(boolean enableTrendHistorian) {
        this.enableTrendHistorian = enableTrendHistorian;
    }

    @Override
    public boolean shouldRemoveEquipmentPreview() {
        return removeEquipmentPreview;
    }

    public void setRemoveEquipmentPreview(boolean removeEquipmentPreview) {
        this.removeEquipmentPreview = removeEquipmentPreview;
    }

    /**
     * Starts false and, like makeControlProgram, changes only through its setter.
     */
    @Override
    public boolean shouldUseValueSets() {
        return useValueSets;
    }

    public void setUseValueSets(boolean useValueSets) {
        this.useValueSets = useValueSets;
    }
}
