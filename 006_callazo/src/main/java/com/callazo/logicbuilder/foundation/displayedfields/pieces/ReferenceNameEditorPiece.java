package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.MicroblockReferenceNameDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * A piece for editing/displaying a microblock's reference name.
 */
public class ReferenceNameEditorPiece implements DisplayedFieldPiece
{
  // ************************
  //  Private Data Members
  // ************************
  private String helpID;

  // **********************
  //  Constructor Methods
  // **********************
  /**
   * <p>Constructs an instance with the given help id.</p>
   * 
   * @param helpID the help id for this reference name editor
   */
  public ReferenceNameEditorPiece(String helpID)
  {
    // This piece has no children, and nothing but the help ID is kept.
    this.helpID = helpID;
  }

  // ******************
  //  Public Methods
  // ******************

  /**
   * See {@link EditorDefinitionPiece#getChildPieces()}
   */
  @Override
  public List<EditorDefinitionPiece> getChildPieces()
  {
    return Collections.emptyList();
  }

  /**
   * @see EditorDefinitionPiece#copy(boolean)
   */
  @Override
  public EditorDefinitionPiece copy(boolean preserveLinks)
  {
    // Nothing else needs carrying over, so preserveLinks has no effect.
    return new ReferenceNameEditorPiece(helpID);
  }

  /**
   * Compares this object with another object for equality.
   *
   * @param  otherDefinition the object to compare with this instance
   * @return <code>true</code> if the objects are equal, <code>false</code> if not
   */
  @Override
  public boolean equals(Object otherDefinition)
  {
    // Identity only. Two pieces with the same help ID are not equal, although isEquivalent treats
    // them as alike.
    return this == otherDefinition;
  }

  /**
   * See {@link EditorDefinitionPiece#isEquivalent(EditorDefinitionPiece,boolean)}.
   */
  @Override
  public boolean isEquivalent(EditorDefinitionPiece piece, boolean ignoreIds)
  {
    // Any two instances are equivalent whatever their help IDs, because only the class is
    // compared.
    return piece.getClass() == getClass();
  }

  /**
   * @see DisplayedFieldPiece#getDisplayedField(DisplayedFieldEditor,ValueSetIdentifier)
   */
  @Override
  public DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier)
  {
    // The editor must be a MicroblockDisplayedFieldEditor, or this cast throws.
    return new MicroblockReferenceNameDisplayedField((MicroblockDisplayedFieldEditor)displayedFieldEditor, this);
  }

  /**
   * Return helpID
   */
  public String getHelpID()
  {
    return helpID;
  }

  /**
   * Sets the help ID.
   */
  public void setHelpID(String helpID)
  {
    this.helpID = helpID;
  }

  /**
   * Return true if is design time editable only
   */
  public boolean isDesignTimeEditableOnly()
  {
    // Always true, so buildUIObject makes the name read-only whenever it is not design time.
    return true;
  }

  public Object buildUIObject(DisplayedFieldEditor displayedFieldEditor,
                              ValueSetIdentifier valueSetIdentifier,
                              DisplayedFieldFactory.Interaction interaction,
                              List<DisplayedField> allFields, LockedFromUser lockedFromUser,
                              DesignTimeEnabled designTimeEnabled,
                              EquipmentClassification classification)
  {
    DisplayedFieldEditor trueEditor = displayedFieldEditor.getTrueEditor(this);
    MicroblockReferenceNameDisplayedField referenceNameDisplayedField = (MicroblockReferenceNameDisplayedField)getDisplayedField(trueEditor, valueSetIdentifier);

    // Added before the UI component is created, so the field stays in the list even when the
    // interaction returns null.
    allFields.add(referenceNameDisplayedField);

    DisplayedField.DisplayedFieldUIInteraction displayedFieldComponent =
      interaction.createDisplayedFieldComponent(this,
                                                referenceNameDisplayedField, valueSetIdentifier);
    if (displayedFieldComponent == null)
      return null;

    //  Enforce locking at the UI level.

    if (lockedFromUser.isLockedFromUser())
      displayedFieldComponent.setEditable(false);
    if ((isDesignTimeEditableOnly()) && (!designTimeEnabled.isDesignTime()))
      displayedFieldComponent.setEditable(false);
    referenceNameDisplayedField.setDisplayedFieldUIInteraction(displayedFieldComponent);
    return displayedFieldComponent.getActualUIObject();
  }
}
