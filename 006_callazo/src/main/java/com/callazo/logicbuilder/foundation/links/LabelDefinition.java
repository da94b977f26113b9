/*
 * Describes one kind of label, either input or output, and builds the editor layout shown when
 * such a label is edited. The constructor builds a single blank panel whose rows hold the label
 * text, a rename-all button and the direction, separated by spacers. Each piece, when asked, wraps
 * the LabelDisplayedFieldEditor it is given in a displayed field that reads and writes the label
 * through that editor. The editor comes from createDisplayedFieldEditor. A UI object attached
 * later through setDisplayedFieldUIInteraction receives refresh calls when a field changes.
 */
package com.callazo.logicbuilder.foundation.links;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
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
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.AddLabelEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.LabelDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.skins.LabelSkin;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The isInputLabel flag set at construction picks the definition name, the display-name resource
 * key and the direction handed to the add editor. The piece tree is built once and kept for the
 * life of the instance.
 */
public class LabelDefinition implements Definition {
	public static final String INPUT_NAME = "input-label";
	public static final String OUTPUT_NAME = "output-label";
	public static final String LABEL_TEXT = "Label_Text";

	/**
	 * Fixed after construction; true selects the input variants of every name and key this class
	 * returns.
	 */
	private boolean isInputLabel;
	
	private LabelSkin labelSkin;

	/**
	 * The top-level layout; after construction it holds exactly one BlankPanelPiece, which holds
	 * the row pieces.
	 */
	private List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();

	public LabelDefinition(LabelSkin labelSkin, boolean isInputLabel) {
		this.labelSkin = labelSkin;
		this.isInputLabel = isInputLabel;
		// Field initializers run before this body, so the list above already exists when this call
		// adds to it. The three piece fields declared below have no initializers, so the values
		// assigned here are not reset afterwards.
		initializeEditorDefinitionPieces();
	}

	/**
	 * Kept in fields so every displayed field can return, from getDisplayedFieldPiece, the same
	 * piece instance that sits in the panel.
	 */
	private LabelTextDisplayedFieldPiece labelTextDisplayedFieldPiece;
	private LabelDirectionDisplayedFieldPiece labelDirectionDisplayedFieldPiece;
	private RenameAllLabelsDisplayedFieldPiece renameAllLabelsDisplayedFieldPiece;

	/**
	 * The inner list is handed to the panel piece first and filled afterwards. The resulting panel
	 * order is: text row, spacer, rename button, spacer, direction row.
	 */
	private void initializeEditorDefinitionPieces() {
		List<EditorDefinitionPiece> editorDefinitionPiecesInPanel;
		editorDefinitionPiecesInPanel = new ArrayList<EditorDefinitionPiece>();
		editorDefinitionPieces.add(new BlankPanelPiece(editorDefinitionPiecesInPanel));

		labelTextDisplayedFieldPiece = new LabelTextDisplayedFieldPiece();
		labelDirectionDisplayedFieldPiece = new LabelDirectionDisplayedFieldPiece();
		renameAllLabelsDisplayedFieldPiece = new RenameAllLabelsDisplayedFieldPiece();
		// The text row is keyed by the public LABEL_TEXT constant, while the direction row below
		// uses the literal key "label-direction".
		editorDefinitionPiecesInPanel.add(new RowPiece(LABEL_TEXT, labelTextDisplayedFieldPiece));
		editorDefinitionPiecesInPanel.add(new VerticalSpacerEditorPiece());
		editorDefinitionPiecesInPanel.add(renameAllLabelsDisplayedFieldPiece);
		editorDefinitionPiecesInPanel.add(new VerticalSpacerEditorPiece());
		editorDefinitionPiecesInPanel.add(new RowPiece("label-direction", labelDirectionDisplayedFieldPiece));
	}

	/**
	 * Piece that just gives access to the text property of the label
	 */

	private class LabelTextDisplayedFieldPiece extends AbstractDisplayedFieldPiece {

		/**
		 * The cast requires the editor to be a LabelDisplayedFieldEditor, which is what
		 * createDisplayedFieldEditor produces; any other editor type throws ClassCastException
		 * here. The value set argument is not consulted.
		 */
		public DisplayedField getDisplayedField(DisplayedFieldEditor di,
				ValueSetIdentifier valueSet) {
			return new LabelTextDisplayedField((LabelDisplayedFieldEditor) di);
		}

		public List<EditorDefinitionPiece> getChildPieces() {
			return Collections.emptyList();
		}

		public boolean isDesignTimeEditableOnly() {
			return true;
		}

		/**
		 * The piece has no children, so subTree makes no difference and a fresh instance is a full
		 * copy.
		 */
		public EditorDefinitionPiece copy(boolean subTree) {
			return new LabelTextDisplayedFieldPiece();
		}

		/**
		 * Equivalence is by exact runtime class, so any two text pieces match whatever the flag,
		 * and a subclass would not match.
		 */
		public boolean isEquivalent(EditorDefinitionPiece edPiece,
				boolean forCopyingAnEditorDefinition) {
			return edPiece.getClass() == getClass();
		}

		public String getHelpID() {
			return null;
		}
		
		public void setHelpID(String helpID) {
			
		}
	}

	/**
	 * Fixed answers shared by the three label fields: label values always come from the default
	 * value set, which is never overridden and cannot be overridden. Each subclass repeats the
	 * same results.
	 */
	public abstract class AbstractLabelDisplayedField implements
			DisplayedField {
		
		public boolean isDefaultValueSetValue() {
			return true;
		}

		public boolean isDefaultValueSetOverridden() {
			return false;
		}
		
		public boolean isValueSetOverridable() {
			return false;
		}
	}
	
	/**
	 * An inner class implementing the displayedField for the Label's text
	 */

	private class LabelTextDisplayedField extends AbstractLabelDisplayedField {
		private LabelDisplayedFieldEditor labelDisplayedFieldEditor;
		private DisplayedFieldUIInteraction displayedFieldUIInteraction;

		public LabelTextDisplayedField(LabelDisplayedFieldEditor di) {
			labelDisplayedFieldEditor = di;
		}

		public Object getEditorHint() {
			return null;
		}

		public DisplayedFieldEditor getDisplayedFieldEditor() {
			return labelDisplayedFieldEditor;
		}

		public EditorType getEditorType() {
			return EditorType.LABEL_TEXT;
		}

		/**
		 * Read live from the label on every call, so a rename made elsewhere shows up without
		 * refreshing this field.
		 */
		public String getValue() {
			return labelDisplayedFieldEditor.getLabel().getDisplayName();
		}

		/**
		 * The editor performs the change and its error result is passed straight back to the
		 * caller.
		 */
		public DisplayedFieldError setValue(String newValue) {
			return labelDisplayedFieldEditor.setText(newValue);
		}

		public LanguageInfo getControlProgramLanguageInfo() {
			return labelDisplayedFieldEditor.getValueSetIdentifier()
					.getLanguageInfo();
		}

		public boolean hasChoices() {
			return false;
		}

		/**
		 * Checks the name currently stored on the label with the same labelTextRule used below for
		 * typed characters and candidate strings, so stored and proposed text are judged alike.
		 */
		public DisplayedFieldError validate() {
			return LabelDisplayedFieldEditor.labelTextRule
					.validate(labelDisplayedFieldEditor.getLabel()
							.getDisplayName(), null);
		}

		public DisplayedFieldError validateFieldStandAlone() {
			return validate();
		}

		public char validate(char originalCharacter) {
			return LabelDisplayedFieldEditor.labelTextRule
					.validateCharacter(originalCharacter);
		}

		/**
		 * errorFormatEditorType is ignored; the rule is always called with null as its second
		 * argument.
		 */
		public DisplayedFieldError validate(String potentialValue,
				EditorType errorFormatEditorType) {
			return LabelDisplayedFieldEditor.labelTextRule.validate(
					potentialValue, null);
		}

		public Choices getChoices() {
			return null;
		}

		public boolean isDefaultValueSetOverridden() {
			return false;
		}

		public boolean isDefaultValueSetValue() {
			return true;
		}

		public void setDisplayedFieldUIInteraction(
				DisplayedFieldUIInteraction displayedFieldUIInteraction) {
			this.displayedFieldUIInteraction = displayedFieldUIInteraction;
		}

		/**
		 * Needs setDisplayedFieldUIInteraction to have been called first; otherwise this
		 * dereference throws NullPointerException.
		 */
		public void notificationOfDisplayedFieldChange() {
			displayedFieldUIInteraction.update();
		}

		public DisplayedFieldPiece getDisplayedFieldPiece() {
			return labelTextDisplayedFieldPiece;
		}

		public boolean isValueSetOverridable() {
			return false;
		}
	}

	/**
	 * Piece that just gives access to the direction property of the label
	 */

	private class LabelDirectionDisplayedFieldPiece extends AbstractDisplayedFieldPiece {

		public DisplayedField getDisplayedField(DisplayedFieldEditor di,
				ValueSetIdentifier valueSet) {
			return new LabelDirectionDisplayedField((LabelDisplayedFieldEditor) di);
		}

		public List<EditorDefinitionPiece> getChildPieces() {
			return Collections.emptyList();
		}

		public boolean isDesignTimeEditableOnly() {
			return true;
		}

		public EditorDefinitionPiece copy(boolean subTree) {
			return new LabelDirectionDisplayedFieldPiece();
		}

		public boolean isEquivalent(EditorDefinitionPiece edPiece,
				boolean forCopyingAnEditorDefinition) {
			return edPiece.getClass() == getClass();
		}

		public String getHelpID() {
			return null;
		}

		public void setHelpID(String helpID) {
		}
	}

	/**
	 * An inner class implementing the displayedField for the Label's direction
	 */

	
	private class LabelDirectionDisplayedField extends AbstractLabelDisplayedField {
		private LabelDisplayedFieldEditor labelDisplayedFieldEditor;
		private DisplayedFieldUIInteraction displayedFieldUIInteraction;

		public LabelDirectionDisplayedField(LabelDisplayedFieldEditor di) {
			labelDisplayedFieldEditor = di;
		}

		public Object getEditorHint() {
			return null;
		}

		public DisplayedFieldEditor getDisplayedFieldEditor() {
			return labelDisplayedFieldEditor;
		}

		public EditorType getEditorType() {
			return EditorType.LABEL_DIRECTION;
		}

		/**
		 * Encodes direction as "true" for an input label and "false" for an output label.
		 */
		public String getValue() {
			return Boolean.toString(labelDisplayedFieldEditor.getLabel().isInput());

		}

		/**
		 * Parsing of the "true"/"false" string is left to the editor's setDirection.
		 */
		public DisplayedFieldError setValue(String newValue) {
			return labelDisplayedFieldEditor.setDirection(newValue);
		}

		public LanguageInfo getControlProgramLanguageInfo() {
			return labelDisplayedFieldEditor.getValueSetIdentifier()
					.getLanguageInfo();
		}

		public boolean hasChoices() {
			return false;
		}

		/**
		 * The direction is a two-state value with no free text, so every validation entry point on
		 * this field reports no error.
		 */
		public DisplayedFieldError validate() {
			return null;
		}

		public DisplayedFieldError validateFieldStandAlone() {
			return validate();
		}

		public char validate(char originalCharacter) {
			return 0;
		}

		public DisplayedFieldError validate(String potentialValue,
				EditorType errorFormatEditorType) {
			return null;
		}

		public Choices getChoices() {
			return null;
		}

		public boolean isDefaultValueSetOverridden() {
			return false;
		}

		public boolean isDefaultValueSetValue() {
			return true;
		}

		public void setDisplayedFieldUIInteraction(
				DisplayedFieldUIInteraction displayedFieldUIInteraction) {
			this.displayedFieldUIInteraction = displayedFieldUIInteraction;
		}

		public void notificationOfDisplayedFieldChange() {
			displayedFieldUIInteraction.update();
		}

		public DisplayedFieldPiece getDisplayedFieldPiece() {
			return labelDirectionDisplayedFieldPiece;
		}

		public boolean isValueSetOverridable() {
			return false;
		}
	}

	/**
	 * Built like the other two pieces, but the equivalence check compares against this class
	 * literal instead of getClass().
	 */
	private class RenameAllLabelsDisplayedFieldPiece extends AbstractDisplayedFieldPiece {

		public DisplayedField getDisplayedField(DisplayedFieldEditor di,
				ValueSetIdentifier valueSet) {
			return new RenameAllLabelsDisplayedField((LabelDisplayedFieldEditor) di);
		}

		public List<EditorDefinitionPiece> getChildPieces() {
			return Collections.emptyList();
		}

		public boolean isDesignTimeEditableOnly() {
			return true;
		}

		public EditorDefinitionPiece copy(boolean subTree) {
			return new RenameAllLabelsDisplayedFieldPiece();
		}

		public boolean isEquivalent(EditorDefinitionPiece edPiece,
				boolean forCopyingAnEditorDefinition) {
			return edPiece.getClass() == RenameAllLabelsDisplayedFieldPiece.class;  
		}

		public String getHelpID() {
			return null;
		}
		
		public void setHelpID(String helpID) {
			
		}
	}


	/*
	 * A button that triggers a rename of all labels on the ControlProgram
	 */
	public class RenameAllLabelsDisplayedField extends AbstractLabelDisplayedField {
		/**
		 * A momentary button whose caption names the label as it was when the field was created.
		 * Pressing it asks the editor to rename all labels, then re-reads the name.
		 */
		private LabelDisplayedFieldEditor labelDisplayedFieldEditor;
		
		private DisplayedFieldUIInteraction displayedFieldUIInteraction;
		private String originalLabelName;
		
		/**
		 * Captures the name before any edit, and registers this field with the editor so the
		 * editor can later call updateEnabledState.
		 */
		public RenameAllLabelsDisplayedField(LabelDisplayedFieldEditor di) {
			this.labelDisplayedFieldEditor = di;
			originalLabelName = labelDisplayedFieldEditor.getLabel().getDisplayName();
			labelDisplayedFieldEditor.setRenameAllLabelsDisplayedField(this);
		}
		
		/**
		 * Enables or disables the button, if a UI is attached.
		 */
		public void updateEnabledState(boolean enabled) {
			// The editor may call this before a UI is attached, so a missing UI is skipped instead
			// of failing.
			if (displayedFieldUIInteraction != null) {
				displayedFieldUIInteraction.setEditable(enabled);
			}
		}
		
		public Object getEditorHint() {
			return null;
		}

		public DisplayedFieldEditor getDisplayedFieldEditor() {
			return labelDisplayedFieldEditor;
		}

		public EditorType getEditorType() {
			return EditorType.MOMENTARY_BUTTON;
		}

		/**
		 * Uses the captured name, not the current one. For example, if a label "Start" has its
		 * text field changed to "Begin", the caption still reads 'Start' until the button is
		 * pressed and the name is re-captured.
		 */
		public String getValue() {
			return "Rename all labels named '" + originalLabelName + "'";
		}

		public DisplayedFieldError setValue(String newValue) {
			// Only "true", in any letter case, counts as a press; any other value, including null,
			// does nothing and returns null. After renaming, the name is re-captured so the
			// caption tracks the new text, and update() then needs a UI to be attached.
			if ("true".equalsIgnoreCase(newValue)) {
				labelDisplayedFieldEditor.renameAllLabels();
				originalLabelName = labelDisplayedFieldEditor.getLabel().getDisplayName();
				displayedFieldUIInteraction.update();
			}
			return null;
		}

		public LanguageInfo getControlProgramLanguageInfo() {
			return labelDisplayedFieldEditor.getValueSetIdentifier()
			.getLanguageInfo();
		}

		public boolean hasChoices() {
			return false;
		}

		public DisplayedFieldError validate() {
			return null;
		}

		public DisplayedFieldError validateFieldStandAlone() {
			return validate();
		}

		/**
		 * Button input is never filtered, so every character passes through unchanged.
		 */
		public char validate(char originalCharacter) {
			return originalCharacter;
		}

		public DisplayedFieldError validate(String potentialValue,
				EditorType errorFormatEditorType) {
			return null;
		}

		public Choices getChoices() {
			return null;
		}

		public boolean isValueSetOverridable() {
			return false;
		}

		public boolean isDefaultValueSetOverridden() {
			return false;
		}

		public boolean isDefaultValueSetValue() {
			return true;
		}

		public void setDisplayedFieldUIInteraction(
				DisplayedFieldUIInteraction displayedFieldUIInteraction) {
			this.displayedFieldUIInteraction = displayedFieldUIInteraction;
		}

		public void notificationOfDisplayedFieldChange() {
			displayedFieldUIInteraction.update();
		}

		public DisplayedFieldPiece getDisplayedFieldPiece() {
			return renameAllLabelsDisplayedFieldPiece;
		}
		
	}

	
	//*************************
	//*** Definition Interface
	//*************************

	public DefinitionableEditor createAddEditor(ServiceDirector serviceDirector,
			boolean selectAfterAdding,
			UndoList undoList, LogicBlock destinationLogicBlock,
			EditorInteraction editorInteraction, Modifiable modifiable,
			ValueSetIdentifier valueSetIdentifier,
			ResourceDirector resourceDirector,
			GraphicPropertyService.GraphicInfo graphicInfo,
			Foundation.ApplicationContext applicationContext,
			RnetMenuOrderContainer templateAwareLookup, ControlProgram controlProgram) {
		// The add editor receives this definition and isInputLabel, so a newly added label takes
		// this definition's direction. Of the arguments received here, only the ones listed are
		// forwarded.
		return new AddLabelEditor(serviceDirector, selectAfterAdding,
				this, undoList, destinationLogicBlock, editorInteraction,
				isInputLabel, modifiable, valueSetIdentifier, resourceDirector,
				graphicInfo);

	}

	public DefinitionableEditor createEditor(LogicList logicList,
			Definitionable linkable, UndoList undoList,
			EditorInteraction editorInteraction, Modifiable modifiable,
			ValueSetIdentifier valueSetIdentifier) {
		// Labels get no DefinitionableEditor from this path; callers receive null.
		return null;
	}

	public DisplayedFieldEditor createDisplayedFieldEditor(
			DisplayedFieldEditorInfo di,
			LogicList parentLogicList, Definitionable linkable,
			UndoList undoList,
			ServiceDirector serviceDirector, ValueSetIdentifier valueSetIdentifier
	) {
		// The DisplayedFieldEditorInfo object fills four parameter positions. The linkable is cast
		// to Label, so passing anything else throws ClassCastException.
		return new LabelDisplayedFieldEditor(di, valueSetIdentifier, (Label) linkable, parentLogicList,
				di, undoList,
				 serviceDirector, di, di);
		
	}

	/**
	 * Method to return this definitions editorDefinitionPiece
	 */

	public List<EditorDefinitionPiece> getEditorDefinitionPieces() {
		// Returns the field itself, so a caller that changes this list changes the layout used by
		// this definition.
		return editorDefinitionPieces;
	}

	/**
	 * The name of this Definition.
	 */
	public String getDefinitionName() {
		// For example, a definition built with isInputLabel true returns "input-label"; one built
		// with false returns "output-label".
		if (isInputLabel) {
			return INPUT_NAME;
		} else {
			return OUTPUT_NAME;
		}
	}

	/**
	 * The resourceBundleKey of the DisplayName of this LabelDefinition.
	 */
	public String getDisplayNameResourceKey() {
		// These are resource keys, not display text; the shown name is looked up from them
		// elsewhere.
		if (isInputLabel) {
			return "Input_Label";
		} else {
			return "Output_Label";
		}
	}

	public LabelSkin getLabelSkin() {
		return labelSkin;
	}

	/**
	 * The resourceBundleKey for getting this LabelDefinition's menuImage
	 */
	public String getMenuImageResourceKey() {
		// The same menu image key is returned for both input and output labels.
		return "label-menu-image.png";
	}

	/**
	 * Also the same for both directions, so input and output labels share the "label" prefix.
	 */
	public String getReferenceNamePrefix() {
		return "label";
	}

	public String getHelpID() {
		return null;
	}

}
