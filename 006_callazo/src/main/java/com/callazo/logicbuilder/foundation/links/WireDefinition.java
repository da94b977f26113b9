/*
 * Describes the wire element to the logic builder: it holds the wire skin, the layout of the
 * wire's property panel, and factories for the editors that add a wire, edit one and edit its
 * displayed fields. The panel layout is one blank panel holding a single "type" row, whose piece
 * builds a WireTypeDisplayedField for a displayed field editor. That field reads and writes the
 * wire's type through the WireDisplayedFieldEditor and offers the ANALOG and BINARY choices built
 * once in the constructor. A candidate string is checked by mapping it back through Type.getType,
 * and InvalidWireType is reported when that fails.
 */
package com.callazo.logicbuilder.foundation.links;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceInstance;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.AbstractDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.AddWireEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.WireDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.WireEditor;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.skins.WireSkin;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All of its state is built in the constructor, and this class does not change it afterwards.
 */
public class WireDefinition implements Definition {
    private WireSkin skin;
    /**
     * Top-level pieces of the wire's editor layout; getEditorDefinitionPieces returns this list as
     * is, so callers share this same list.
     */
    private List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();
    private Choices choices;
    /**
     * Kept so that every WireTypeDisplayedField reports this one piece, whichever piece instance
     * created the field.
     */
    private WireTypeDisplayedFieldPiece wireTypeDisplayedFieldPiece;

    public WireDefinition(WireSkin skin) {
        this.skin = skin;
        initializeEditorDefinitionPieces();
    }

    /**
     * Fills editorDefinitionPieces and choices; it runs once, from the constructor, after the skin
     * is set.
     */
    private void initializeEditorDefinitionPieces() {
        List<EditorDefinitionPiece> rows = new ArrayList<EditorDefinitionPiece>();
        // The blank panel is the only top-level piece; the type row goes into its rows list, which
        // is filled after the panel is built.
        editorDefinitionPieces.add(new BlankPanelPiece((rows)));
        wireTypeDisplayedFieldPiece = new WireTypeDisplayedFieldPiece();
        rows.add(new RowPiece("type", wireTypeDisplayedFieldPiece));
        List<Choice> choiceList = new ArrayList<Choice>();
        // Both choices use the Type constant's string for their second and third arguments and
        // null for the first, and the list order is ANALOG then BINARY.
        choiceList.add(new ChoiceInstance(null, Type.ANALOG.toString(), Type.ANALOG.toString()));
        choiceList.add(new ChoiceInstance(null, Type.BINARY.toString(), Type.BINARY.toString()));
        choices = new Choices("wire-types", choiceList);
    }

    /**
     * Piece for the "type" row; it holds no state, which is why copy ignores deepCopy and returns
     * a new instance, and isEquivalent treats any other piece of this same class as equal.
     */
    private class WireTypeDisplayedFieldPiece extends AbstractDisplayedFieldPiece {
        @Override
        public DisplayedField getDisplayedField(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier) {
            // The editor must be a WireDisplayedFieldEditor, the type createDisplayedFieldEditor
            // below returns; any other editor makes the cast throw ClassCastException.
            return new WireTypeDisplayedField((WireDisplayedFieldEditor) editor);
        }

        @Override
        public EditorDefinitionPiece copy(boolean deepCopy) {
            return new WireTypeDisplayedFieldPiece();
        }

        @Override
        public List<EditorDefinitionPiece> getChildPieces() {
            return Collections.emptyList();
        }

        @Override
        public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean forHelp) {
            return otherPiece.getClass() == getClass();
        }

        @Override
        public String getHelpID() {
            return null;
        }

        @Override
        public void setHelpID(final String helpID) {
        }

        @Override
        public boolean isDesignTimeEditableOnly() {
            return true;
        }
    }

    /**
     * Displayed field for the wire type; it stores nothing of the value itself and hands reads and
     * writes to the WireDisplayedFieldEditor, so the value shown is the editor's current type.
     */
    private class WireTypeDisplayedField implements DisplayedField {
        private WireDisplayedFieldEditor wireDisplayedFieldEditor;
        private DisplayedFieldUIInteraction displayedFieldUIInteraction;

        public WireTypeDisplayedField(WireDisplayedFieldEditor wireDisplayedFieldEditor) {
            this.wireDisplayedFieldEditor = wireDisplayedFieldEditor;
        }

        @Override
        public Choices getChoices() {
            // Shares the outer definition's choices, so every such field offers the same ANALOG
            // and BINARY list.
            return choices;
        }

        @Override
        public Object getEditorHint() {
            return null;
        }

        @Override
        public DisplayedFieldEditor getDisplayedFieldEditor() {
            return wireDisplayedFieldEditor;
        }

        @Override
        public EditorType getEditorType() {
            // Together with hasChoices returning true, the type is presented as an enum field with
            // a fixed choice list.
            return EditorType.ENUM;
        }

        @Override
        public LanguageInfo getControlProgramLanguageInfo() { // This is a bad name.  It should be something like getLanguage.
            // Taken from the editor's value set identifier, not from a control program.
            return wireDisplayedFieldEditor.getValueSetIdentifier().getLanguageInfo();
        }

        @Override
        public boolean hasChoices() {
            return true;
        }

        @Override
        public boolean isDefaultValueSetOverridden() {
            // With the fixed answers here and isValueSetOverridable returning false, the wire type
            // always counts as the default value-set value and can never be overridden per value
            // set.
            return false;
        }

        @Override
        public boolean isDefaultValueSetValue() {
            return true;
        }

        @Override
        public void notificationOfDisplayedFieldChange() {
            // Requires setDisplayedFieldUIInteraction to have been called first, since the stored
            // interaction is what gets updated.
            displayedFieldUIInteraction.update();
        }

        @Override
        public DisplayedFieldPiece getDisplayedFieldPiece() {
            return wireTypeDisplayedFieldPiece;
        }

        @Override
        public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) {
            this.displayedFieldUIInteraction = displayedFieldUIInteraction;
        }

        @Override
        public String getValue() {
            return wireDisplayedFieldEditor.getType();
        }

        @Override
        public DisplayedFieldError setValue(final String value) {
            // Returns whatever error the editor reports; as in the validate methods here, null
            // means no error.
            return wireDisplayedFieldEditor.setType(value);
        }

        @Override
        public DisplayedFieldError validate() {
            // The stored type is not rechecked; only a candidate string passed to validate(String,
            // EditorType) is tested, and validateFieldStandAlone delegates here, so it also
            // returns null.
            return null;
        }

        @Override
        public DisplayedFieldError validateFieldStandAlone() {
            return validate();
        }

        @Override
        public char validate(char character) {
            // Every character is accepted unchanged.
            return character;
        }

        @Override
        public DisplayedFieldError validate(final String potentialValue, final EditorType errorFormatEditorType) {
            // Type.getType returning null means the string names no wire type;
            // errorFormatEditorType does not affect the result.
            Type type = Type.getType(potentialValue);
            if (type == null)
                return new InvalidWireType();
            return null;
        }

        @Override
        public boolean isValueSetOverridable() {
            return false;
        }
    }

    /**
     * The definition name that getDefinitionName returns.
     */
    public static final String NAME = "wire";

    /**
     * Error returned for a string that Type.getType cannot map; its message is the text under the
     * "Not-a-valid-wire-type" key in the caller's language.
     */
    public static class InvalidWireType implements DisplayedFieldError {
        @Override
        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("Not-a-valid-wire-type");
        }
    }

    @Override
    public DefinitionableEditor createAddEditor(ServiceDirector serviceDirector, boolean selectAfterAdding,
                                                UndoList undoLord, LogicBlock target, EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, Foundation.ApplicationContext applicationContext, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram) {
        return new AddWireEditor(serviceDirector, selectAfterAdding, this, interaction, undoLord, target, modifiable, resourceDirector, graphicInfo);
    }

    @Override
    public DefinitionableEditor createEditor(LogicList destinationLogicList, Definitionable editedThing, UndoList undoLord, EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifier valueSetId) {
        // editedThing must be a Wire or the cast throws ClassCastException.
        return new WireEditor(destinationLogicList, interaction, undoLord, (Wire) editedThing, modifiable);
    }

    @Override
    public DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, LogicList destinationLogicList, Definitionable editedThing, UndoList undoLord, ServiceDirector serviceDirector, ValueSetIdentifier valueSetId) {
        // editedThing must be a Wire; the result is the editor type that
        // WireTypeDisplayedFieldPiece casts to.
        return new WireDisplayedFieldEditor(displayedFieldEditorInfo, valueSetId, (Wire) editedThing, destinationLogicList, displayedFieldEditorInfo, undoLord,
                serviceDirector, displayedFieldEditorInfo, displayedFieldEditorInfo);
    }

    @Override
    public List<EditorDefinitionPiece> getEditorDefinitionPieces() {
        return editorDefinitionPieces;
    }

    @Override
    public String getDefinitionName() {
        return NAME;
    }

    @Override
    public String getDisplayNameResourceKey() {
        return "Wire";
    }

    /**
     * The skin given at construction; the shape editors below cast the wire's definition to
     * WireDefinition to reach it and paint the wire while editing.
     */
    public WireSkin getWireSkin() {
        return skin;
    }

    @Override
    public String getMenuImageResourceKey() {
        return "binary-wire-menu-image.png";
    }

    @Override
    public String getReferenceNamePrefix() {
        return "wire";
    }

    @Override
    public String getHelpID() {
        return null;
    }
}
