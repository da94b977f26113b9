/*
 * Contract for a control program that is being built or edited. Content is appended at an index as
 * microblocks, text, symbols or points, and the program also offers conditional-logic evaluation,
 * validation, compilation to a target file and close. Microblocks can be looked up by reference
 * name or by definition name. Property values can be kept per value set, each with its own locale
 * and metric flag. Byte resources are stored by type, and PreviewInfo carries a preview image
 * together with its offset.
 */
package com.callazo.salamander.common.renderer;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.salamander.foundation.project.Point;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public interface ControlProgramDescriptor {

    public void setName(String name);

    public void setMargins(int horizontalMargin, int verticalMargin);
    public MicroblockDescriptor appendMicroblock(String definitionName, int index);
    public void appendText(String text, int fontSize, Color color, int index, Locale locale);
    public void appendSymbol(InputStream inputStream, int index);
    public void appendPoint(InputStream inputStream, int index, Point defaultPointForPage) throws Exception;
    public MicroblockDescriptor getMicroblock(String referenceName);

    public List<MicroblockDescriptor> getMicroblocks();
    public List<MicroblockDescriptor> getMicroblocksByDefinition(String definitionName);

    public void evaluateConditionalLogic();
    public void compile(File targetFile, boolean metric, String createdby, boolean suppressLogicPage, boolean isShape);
    public void close();

    /**
     * Both validation methods return their problems as RenderError lists. Errors added through
     * addPropertyError are read back separately with getPropertyErrors.
     */
    public List<RenderError> validateForZN();
    public List<RenderError> validate();

    public void setEquipmentClassification(EquipmentClassification equipmentClassification);

    public void addPropertyError(RenderError renderError);
    public List<RenderError> getPropertyErrors();
    public List<String> getDuplicateReferenceNames();

    public ValueSet createValueSet(String valueSetName, Locale locale, boolean metric);
    public ValueSet getValueSet(String name);
    public ValueSet getDefaultValueSet();
    public List<ValueSet> getValueSets();
    public void signForZN();
    public void lockFromUser();

    public String addResource(byte[] resource, String resourceName, String fileExtension, boolean bypassChecksums, LogicResourceType resourceType);
    public byte[] getResource(String referenceName);
    public List<String> getResources(LogicResourceType logicResourceType);

    public String getCreatedBy();
    public void overrideCreatedBy(String createdBy);

    public String getLastEditedBy();
    public void setLastEditedBy(String lastEditedBy);

    public PreviewInfo generatePreviewInfo();

    public void setMetric(boolean metric);

    public void setUseUnitaryNaming(boolean useUnitary);

    /**
     * The no-argument overload returns a boolean and the one-argument overload takes one. compile
     * also takes its own suppressLogicPage argument.
     */
    public boolean suppressLogicPage();
    public void suppressLogicPage(boolean suppress);

    public Marker getMarker();

    /**
     * Plain holder with public, mutable fields; the constructor only stores the offset and image
     * it is given.
     */
    static class PreviewInfo {

        public PreviewInfo(java.awt.Point offset, BufferedImage image) {
            this.offset = offset;
            this.image = image;
        }
        public java.awt.Point offset;
        public BufferedImage image;
    }

    public void saveAsSymbol(File targetFile, boolean isReadOnly, boolean doValidate);

    void injectLonMappings(InputStream injectedLonMappings);
}
