package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.ReferenceNameRule;

/**
 * Displayed field that edits a microblock's reference name through its editor. It has no choices,
 * is never read only, and always reports the default value set value.
 */
public class MicroblockReferenceNameDisplayedField implements DisplayedField
{
   //***********************************************************************
   // Class Attributes
   //***********************************************************************
   public static final ReferenceNameRule referenceNameRule = new ReferenceNameRule();   
   
   //***********************************************************************
   // Member Attributes
   //***********************************************************************
   private MicroblockDisplayedFieldEditor editor;
   private DisplayedFieldPiece displayedFieldPiece;
   /**
    * This stays null until setDisplayedFieldUIInteraction is called.
    */
   private DisplayedFieldUIInteraction displayedFieldUIInteraction;
   
   
   //***********************************************************************
   // Constructors
   //***********************************************************************
   public MicroblockReferenceNameDisplayedField(MicroblockDisplayedFieldEditor editor, DisplayedFieldPiece displayedFieldPiece)
   {
      this.editor = editor;
      this.displayedFieldPiece = displayedFieldPiece;
   }

   
   //***********************************************************************
   // Implementation of DisplayedField Interface
   //***********************************************************************
   /**
    * This Reference Name Displayed Field does not have a choices list.
    */
   @Override
   public Choices getChoices()
   {
      return null;
   }

   /**
    * This Displayed Field does not have an editor hint.
    */
   @Override
   public Object getEditorHint()
   {
      return null;
   }

   /**
    * This is the MicroblockDisplayedFieldEditor that this Displayed Field
    * is associated to.
    * @return MicroblockDisplayedFieldEditor
    */
   @Override
   public DisplayedFieldEditor getDisplayedFieldEditor()
   {
      return editor;
   }

   /**
    * This Reference Name Displayed Field has a reference name editor type.
    */
   @Override
   public EditorType getEditorType()
   {
      return EditorType.REFERENCE_NAME;
   }

   /**
    * The language of the editor's value set.
    */
   @Override
   public LanguageInfo getControlProgramLanguageInfo()
   {
      return editor.getValueSetIdentifier().getLanguageInfo();
   }

   /**
    * This is the Microblock Reference Name value. 
    */
   @Override
   public String getValue()
   {
      return editor.getReferenceName();
   }

   /**
    * This Reference Name Displayed Field does not have a choices list.
    */
   @Override
   public boolean hasChoices()
   {
      // This is kept in step with getChoices, which returns null.
      return false;
   }

   /**
    * This Reference Name Displayed Field does not have a choices list. We always
    * have a Default ValueSet value here.
    */
   @Override
   public boolean isDefaultValueSetOverridden()
   {
      return false;
   }

   /**
    * This Reference Name Displayed Field does not have a choices list. We always
    * have a Default ValueSet value here.
    */
   @Override
   public boolean isDefaultValueSetValue()
   {
      return true;
   }

   /**
    * This calls setReferenceName on the source MicroblockDisplayedFieldEditor.
    */
   @Override
   public DisplayedFieldError setValue(String value)
   {
      // Any checking of the new name is left to the editor; this field adds none.
      return editor.setReferenceName(value);
   }


   /**
    * The stand-alone rule runs first, and the editor's global check runs only when that rule
    * passes, so the global check never sees a name the rule rejected.
    */
   @Override
   public DisplayedFieldError validate()
   {
      DisplayedFieldError displayedFieldError = validateFieldStandAlone();      
      return ( displayedFieldError == null ) ? editor.validateGlobalReferenceName() : displayedFieldError;      
   }


   @Override
   public DisplayedFieldError validateFieldStandAlone()
   {
      return referenceNameRule.validate(editor.getReferenceName(), null);
   }


   /**
    * This is the per-character check, and it returns whatever character the shared rule gives back
    * for the typed one.
    */
   @Override
   public char validate(char character)
   {
      return referenceNameRule.validateCharacter(character);
   }


   /**
    * The candidate text goes through the stand-alone rule. The editor's global check takes no
    * argument, and errorFormatEditorType is not used here.
    */
   @Override
   public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType)
   {
      DisplayedFieldError displayedFieldError = referenceNameRule.validate(potentialValue, null);      
      return ( displayedFieldError == null ) ? editor.validateGlobalReferenceName() : displayedFieldError;
   }
   

   @Override
   public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction)
   {
      this.displayedFieldUIInteraction = displayedFieldUIInteraction;
      
   }

   /**
    * This notifies the UI interaction that the value has been changed.
    */
   @Override
   public void notificationOfDisplayedFieldChange()
   {
      // setDisplayedFieldUIInteraction must have been called first, since the field starts out
      // null.
      displayedFieldUIInteraction.update();
   }

   /**
    * This Displayed Field belongs to a Microblock.
    */
   @Override
   public DisplayedFieldPiece getDisplayedFieldPiece()
   {
      return displayedFieldPiece;
   }

   /**
    * This Reference Name Displayed Field does not have a choices list, and
    * therefore no use for an overridable value.
    */
   @Override
   public boolean isValueSetOverridable()
   {
      return false;
   }

   /**
    * This Reference Name Displayed Field cannot be read only.
    */
   public boolean isReadOnlyMarkable()
   {      
      return false;
   }

   /**
    * This Reference Name Displayed Field is not read only.
    */
   public boolean isReadOnly()
   {      
      return false;
   }

   /**
    * This Reference Name Displayed Field is not read only.
    * Ignore this setting, and don't allow users to modify the behavior.
    */
   public void setReadOnly(boolean isReadOnly)
   {      
      // Ignore this setting and leave the field changeable.
   }

}
