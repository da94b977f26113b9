/*
 * Defines OCL microblocks, which take their receptacles and painting from each instance's own
 * layout definition. The constructor forwards to the superclass with the fixed category "OCL" and
 * fills the arguments it does not accept with new empty collections or null. createMicroblock
 * builds an OclMicroblockInstance and calculates its receptacles at once. calculateReceptacles
 * removes the microblock's connections, regenerates its shape information for a value set, and
 * then replaces both receptacle lists with the generated ones. createMicroblockDefinition acts as
 * a factory for this same type.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.ShapeInformation;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class OclMicroblockDefinitionInstance extends MicroblockDefinitionInstance {

    /**
     * Also returned as the help ID.
     */
    public static final String NAME = "m$ocl";

    public OclMicroblockDefinitionInstance(String definitionName, String displayNameKey, ImmutableProperty defaultProperties, List<EditorDefinitionPiece> propertySelectors, LayoutDefinition shapeLayout, String menuImageResourceKey, WellKnownProperties wellKnownProperties, XData xdata, CompiledDefinition compiledDefinition, List visiblePropertyNamesList, MicroblockDefinitionFlags flags, List<CompiledProperty> compiledPropertyList, List<MetricProperty> metricPropertyList, Rectangle compiledBoundsOffsets, DefinitionVersionInfo definitionVersionInfo, boolean hasEikonEquivalent, List<GQLProperty> pathTranslations, List<EditOrderField> editOrderFields, String defaultReferenceName, RestrictionLevel restrictionLevel, List<EquipmentClassification> allowedEquipmentClassifications, List<EquipmentClassification> disallowedEquipmentClassifications) {
        // The arguments this constructor does not take are supplied here as a new
        // ComparableProperties, new empty ArrayLists, or null.
        super(definitionName, displayNameKey, "OCL", defaultProperties, propertySelectors, shapeLayout,
                menuImageResourceKey, wellKnownProperties, new ComparableProperties(), null, xdata, compiledDefinition,
                visiblePropertyNamesList, flags, compiledPropertyList, metricPropertyList, compiledBoundsOffsets,
                definitionVersionInfo, hasEikonEquivalent, pathTranslations, editOrderFields, null, new ArrayList<>(),
                defaultReferenceName, restrictionLevel, new ArrayList<>(), null, allowedEquipmentClassifications,
                disallowedEquipmentClassifications);
    }

    @Override
    public void calculateReceptacles(Microblock microblock, ValueSetIdentifier valueSetIdentifier) {
        // Connections are removed through a logic list built around the microblock, before the
        // receptacle lists are rebuilt from scratch.
        LogicListInstance logicList = new LogicListInstance(microblock);

        ConnectionAssistant.removeConnections(logicList);

        // The casts require an OclMicroblockInstance; the layout definition comes from that
        // instance rather than from this definition, and it generates shape information for the
        // given value set.
        ShapeInformation shapeInformation = ((OclMicroblockInstance) microblock).getLayoutDefinition().generate(new MicroblockDefinitionInstance.MicroblockGeneratorAssistant(microblock), valueSetIdentifier);

        ((OclMicroblockInstance) microblock).setShapeInformation(shapeInformation);
        // Both lists are cleared before they are refilled, so repeated calls replace the
        // receptacles instead of duplicating them.
        microblock.getInputReceptacles().clear();
        microblock.getOutputReceptacles().clear();
        microblock.getInputReceptacles().addAll(shapeInformation.getInputReceptacles());
        microblock.getOutputReceptacles().addAll(shapeInformation.getOutputReceptacles());
    }

    /**
     * Painting goes to the instance's own layout definition together with the microblock's current
     * shape layout.
     */
    @Override
    public void paint(Graphics2D graphics, Microblock microblock, ValueSetIdentifier valueSetIdentifier, Evaluator currentEvaluator, GlyphLord glyphLord, PaintWhat paintWhat) {
        ((OclMicroblockInstance) microblock).getLayoutDefinition().paint(graphics, microblock, microblock.getShapeLayout(), valueSetIdentifier, currentEvaluator, glyphLord, paintWhat);
    }

    @Override
    public Microblock createMicroblock( ValueSetIdentifier valueSetId ) {
        // Receptacles are calculated before the instance is returned, so callers get one with its
        // shape information and receptacle lists already filled in.
        OclMicroblockInstance microblockInstance = new OclMicroblockInstance(this, valueSetId);
        calculateReceptacles(microblockInstance, valueSetId);
        return microblockInstance;
    }

    @Override
    public String getHelpID() {
        return NAME;
    }

    @Override
    public MicroblockDefinition createMicroblockDefinition(String name, String displayName, Property defaultProperties, List<EditorDefinitionPiece> propertySheetDefinitionPieces, LayoutDefinition shapeLayout, String menuImageResourceKey, WellKnownProperties wellKnownProperties, XData xdata, CompiledDefinition compiledDefinition, List<VisibleProperty> visiblePropertyNames, MicroblockDefinitionFlags flags, List<CompiledProperty> compiledProperties, List<MetricProperty> metricProperties, Rectangle compiledBounds, DefinitionVersionInfo definitionVersionInfo, boolean hasEikonEquivalent, List<GQLProperty> pathTranslations, List<EditOrderField> editOrderFields, List<PropertyAssociation> pmtEditorProperties, List<Path> duplicatedEditorProperties, String defaultReferenceName, RestrictionLevel restrictionLevel, List<BACnetObject> protocolMappableProperties, ComparableProperties comparableProperties, List<EquipmentClassification> allowedEquipmentClassifications, List<EquipmentClassification> disallowedEquipmentClassifications) {

        // pmtEditorProperties, duplicatedEditorProperties, protocolMappableProperties and
        // comparableProperties are not passed on; the constructor replaces them with its own fixed
        // values.
        return new OclMicroblockDefinitionInstance(name, displayName, defaultProperties, propertySheetDefinitionPieces, shapeLayout, menuImageResourceKey, wellKnownProperties, xdata, compiledDefinition, visiblePropertyNames, flags, compiledProperties, metricProperties, compiledBounds, definitionVersionInfo, hasEikonEquivalent, pathTranslations, editOrderFields, defaultReferenceName, restrictionLevel, allowedEquipmentClassifications, disallowedEquipmentClassifications);
    }

    @Override
    public DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, LogicList destinationLogicList, Definitionable editedThing, UndoList undoLord, ServiceDirector serviceDirector, ValueSetIdentifier valueSetId) {
        // Delegates to the superclass without changing any argument.
        return super.createDisplayedFieldEditor(displayedFieldEditorInfo, destinationLogicList, editedThing, undoLord, serviceDirector, valueSetId);
    }
}
