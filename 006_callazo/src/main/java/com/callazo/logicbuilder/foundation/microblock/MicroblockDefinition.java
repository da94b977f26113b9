package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;

import java.util.List;

/**
 * The definition a microblock is made from.
 */
public interface MicroblockDefinition extends Definition {

    /**
     * @return how far the use of this microblock is restricted.
     */
    RestrictionLevel getRestrictionLevel();

    /**
     * @return the equipment classifications the microblock is allowed in; empty for all.
     */
    List<EquipmentClassification> getAllowedEquipmentClassifications();

    /**
     * @return the equipment classifications the microblock is not allowed in.
     */
    List<EquipmentClassification> getDisallowedEquipmentClassifications();

    /**
     * @return the properties compared between microblocks of this definition, by key.
     */
    ComparableProperties getComparableProperties();

    /**
     * @return the definition's flags (its category among them).
     */
    MicroblockDefinitionFlags getMicroblockDefinitionFlags();

    /**
     * @return a new microblock of this definition, with its receptacles and no reference name yet
     */
    Microblock createMicroblock(ValueSetIdentifier valueSetId);

    /**
     * @return the reference name every microblock of this definition gets, or null when each gets
     *         a new unique one made from the reference name prefix.
     */
    String getDefaultReferenceName();

    /**
     * @return the value a new microblock of this definition starts with at that path, or null
     *         when the definition has no such property.
     */
    String getDefaultValue(Path path);

    /**
     * @param anyAttribute true to give the information of a property whatever attribute the path
     *                     names; false when the property must carry that attribute
     * @return what is known of the property at the path (from the definition's property tree), or
     *         null when the definition has no such property.
     */
    PropertyInfo getPropertyInfo(Path path, boolean anyAttribute);

    /**
     * @return where the definition's microblocks keep their well-known properties.
     */
    WellKnownProperties getWellKnownProperties();

    /**
     * @return how the compiled program names this definition.
     */
    CompiledDefinition getCompiledDefinition();

    /**
     * @return the properties the compiled program holds of each microblock of this definition,
     *         in their order there.
     */
    List<CompiledProperty> getCompiledProperties();

    /**
     * Builds the editor of a microblock's property page.
     *
     * @param editedThing the microblock edited
     * @param undoLord    where edits are recorded for undo; null when nothing is recorded
     * @param valueSetId  the value set whose values the editor shows
     * @return the editor, or null for a definition whose microblocks have no property page
     */
    DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, LogicList destinationLogicList,
                                                    Definitionable editedThing, UndoList undoLord, ServiceDirector serviceDirector,
                                                    ValueSetIdentifier valueSetId);

    /**
     * @return the path of the property views query with the GQL expression, or null for none. The
     *         definitions of this build's libraries carry no GQL expressions, so none maps.
     */
    default Path getPathFromGQL(String gqlExpression) {
        return null;
    }
}
