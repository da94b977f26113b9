/*
 * Adds the Object ID controls to the current tab. It searches only the logic-builder subtree of
 * the default properties for properties whose reference name contains 'object-identifier', and
 * lets the displayed field editor pick one. It then appends a heading and two radio buttons, both
 * bound to the chosen property's is-value-user-preset attribute with values "false" and "true".
 * The "true" button carries a nested list that holds the object-instance-number field and a
 * spacer. getAllObjectIDProperties supplies the candidates by a recursive walk of the tree.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObjectIDDisplayedFieldsToAdd implements CommonDisplayedFieldsToAdd
{
    @Override
    public String getName()
    {
        return "Object ID Information";
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public String getDescription()
    {
        return "This adds the Object ID radio buttons as well as the 'specific value' field.\n\nThis information will be appended to the end of the current tab.\n\nNote: This DOES NOT use the core fields!!! This only uses Object ID fields underneath LogicBuilder's properties." +
            "If you don't have these yet, add them via the 'Add Common...' button under the property tree. " +
            "This will find any LogicBuilder properties that contain the text 'object-identifier'.\n\nNote: if you have multiple object ID fields," +
            "they must contain 'object-identifier' in the reference name.";
    }

    @Override
    public boolean add(EditorDefinitionPiece tabOrPanelPiece, MicroblockDefinitionEditor editor,
        MicroblockDefinitionDisplayedFieldEditor displayedFieldEditor,
        MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction commonFieldsInteraction)
    {
        // look for properties that contain the phrase 'object-identifier' but only under LogicBuilder
        List<Property> objectIDs = new ArrayList<>();
        // The default properties are cast to Property so the tree can be walked by child and
        // attribute.
        Property rootProperty = (Property)editor.getDefaultProperties();
        // The search is confined to the DIR child whose reference-name is logic-builder. If there
        // is no such child, the list stays empty and the error below is reported.
        Property logicBuilderProperty = rootProperty.getChild("DIR", "reference-name",
            "logic-builder");
        if (logicBuilderProperty != null)
            getAllObjectIDProperties(logicBuilderProperty, objectIDs);
        if (objectIDs.isEmpty())
        {
            commonFieldsInteraction.reportError("No 'object-identifier' element found. Note: if you have multiple " +
                "object ID fields, they must contain 'object-identifier' in the reference name.");
            return false;
        }

        // A null choice returns false with nothing added.
        Property objectID = displayedFieldEditor.getStartingPropertyForCommonFields("Select an 'object-identifier' object",
            objectIDs, commonFieldsInteraction);
        if (objectID == null)
            return false;

        List<EditorDefinitionPiece> rowPieces = new ArrayList<>();

        rowPieces.add(new RowPiece(null, new StaticTextEditorPiece(
            "Object_ID", true, false, null)));

        // Both radio buttons share this path and differ only in the value they stand for, "false"
        // for auto-assign-object-id and "true" for use-specific-object-id.
        Path xPath = editor.getXPath(objectID, "is-value-user-preset");
        rowPieces.add(new RadioButtonPiece("auto-assign-object-id", xPath, "false",
            new ArrayList<>(), "object-identifier", false, true, false));

        // This list is given to the second radio button, and the instance number field and spacer
        // are added to it after the button is built.
        ArrayList<EditorDefinitionPiece> lowerPiece = new ArrayList<>();
        RadioButtonPiece radioButtonPiece = new RadioButtonPiece("use-specific-object-id", xPath, "true",
            lowerPiece, "object-identifier", false, true, false);
        rowPieces.add(radioButtonPiece);

        // The xPath is reused, now pointing at the chosen property's object-instance-number
        // attribute.
        xPath = editor.getXPath(objectID, "object-instance-number");
        lowerPiece.add(new PropertyDisplayedFieldPiece(xPath, EditorType.OBJID, null,
            "object-identifier", false, true, false, null, null, null));
        lowerPiece.add(new VerticalSpacerEditorPiece());

        displayedFieldEditor.addEditorDisplayedFields(tabOrPanelPiece, rowPieces);


        return true;
    }

    /**
     * Does a depth-first walk that adds a property before its descendants. The match is on a
     * substring, so "x-object-identifier-2" qualifies. A property without a reference-name
     * attribute is not added, but its children are still searched.
     */
    private void getAllObjectIDProperties(Property property, List<Property> matchingProperties)
    {
        String name = property.getAttribute("reference-name");
        if (name != null && name.indexOf("object-identifier") != -1)
            matchingProperties.add(property);

        // Uses a raw Iterator, so each child is cast to Property.
        Iterator iterator = property.getChildren().iterator();
        while (iterator.hasNext())
            getAllObjectIDProperties((Property) iterator.next(), matchingProperties);
    }
}
