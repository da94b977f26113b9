package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.GroupedDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.RadioButtonDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.UnknownPropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.Helpable;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * Piece from which a single radio button will be drawn.
 */
public class RadioButtonPiece
  extends AbstractDisplayedFieldPiece
  implements NamedPiece, Helpable, PathableDisplayedFieldPiece,
             PropertyDisplayedFieldPieceInterface
{
  private String tooltipKey;

  private Path propertyPath;

  private String triggerValue;

  private List<EditorDefinitionPiece> subComponents;

  private String helpID;

  private boolean isDesignTimeEditableOnly;

  private boolean isValueSetOverridable;

  /**
   * Indicates whether the radio button's property may be marked as read only.
   */
  private boolean isReadOnlyMarkable;

  /**
   * Constructs the piece.
   *
   * @param tooltipKey the resource key for the display name of this piece.
   * @param triggerValue
   *                   the value to assign to the property if the radio button is selected.
   * @param subComponents
   *                   the pieces to use to draw any fields belonging to this button.
   * @param helpID
   *                   The help ID for this piece.
   * @param isDesignTimeEditableOnly
   *                   A flag indicating whether the field is editable only at design time.
   * @param isValueSetOverridable
   *                   A flag indicating whether the value set may override the property.
   * @param isReadOnlyMarkable
   *                   a flag, which if true, indicates that the property may be marked as read only.
   */
  public RadioButtonPiece(String tooltipKey, Path propertyPath, String triggerValue,
                          List<EditorDefinitionPiece> subComponents, String helpID, boolean isDesignTimeEditableOnly,
                          boolean isValueSetOverridable, boolean isReadOnlyMarkable)
  {
    this.helpID = helpID;
    this.tooltipKey = tooltipKey;
    this.propertyPath = propertyPath;
    this.triggerValue = triggerValue;
    this.subComponents = subComponents;
    this.isDesignTimeEditableOnly = isDesignTimeEditableOnly;
    this.isValueSetOverridable = isValueSetOverridable;
    this.isReadOnlyMarkable = isReadOnlyMarkable;
  }

  /**
   * Returns the property path associated with this piece.
   * @return the property path
   */
  public Path getPropertyPath()
  {
    return propertyPath;
  }

  /**
   * Returns the trigger value associated with this piece.
   * @return the trigger value
   */
  public String getTriggerValue()
  {
    return triggerValue;
  }

  /**
   * Replaces the property path for this piece.
   *
   * @param resolvedPath the corrected property path
   */
  public void correctPropertyPath(Path resolvedPath)
  {
    // Only this piece's field is replaced. A copy made earlier keeps the path it was given.
    propertyPath = resolvedPath;
  }

  @Override
  public EditorDefinitionPiece copy(boolean isLinksToBePreserved)
  {
    // Only the child pieces are copied through the utility. The path and strings are passed as
    // they are, so the copy starts with the same Path object as this piece.
    return new RadioButtonPiece(tooltipKey, propertyPath, triggerValue,
                                EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(),
                                                                                       isLinksToBePreserved), helpID,
                                isDesignTimeEditableOnly, isValueSetOverridable, isReadOnlyMarkable);
  }

  @Override
  public List<EditorDefinitionPiece> getChildPieces()
  {
    return subComponents;
  }

  /**
   * Tooltip key, path and trigger value must match, and so must the children. The help ID and the
   * flags are not compared.
   */
  public boolean isEquivalent(EditorDefinitionPiece obj, boolean helpContext)
  {
    if (!(obj instanceof RadioButtonPiece))
      return false;

    RadioButtonPiece otherRadioButton = (RadioButtonPiece)obj;

    if (tooltipKey == null)
    {
      if (otherRadioButton.tooltipKey != null)
        return false;
    }
    else if (!tooltipKey.equals(otherRadioButton.tooltipKey))
      return false;

    if (helpContext)
    {
      // In help context the whole path has to match.
      if (!propertyPath.equals(otherRadioButton.propertyPath))
        return false;
    }
    else
    {
      // Otherwise only the last node's reference name and the attribute are compared. Buttons
      // bound to same-named properties under different parents therefore count as equivalent.
      String ourProperty = PathInstance.getLastNodeReferenceName(propertyPath);
      String otherProperty = PathInstance.getLastNodeReferenceName(otherRadioButton.propertyPath);
      if (!ourProperty.equals(otherProperty))
        return false;
      if (!propertyPath.getAttribute().equals(otherRadioButton.propertyPath.getAttribute()))
        return false;
    }

    if (!triggerValue.equals(otherRadioButton.triggerValue))
      return false;

    return EditorDefinitionPieceUtility.areEquivalentChildrenPresent(this, otherRadioButton, helpContext);
  }

  public String getDisplayNameKey()
  {
    return tooltipKey;
  }

  public DisplayedField getDisplayedField(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier)
  {
    return getGroupedDisplayedField(editor, valueSetIdentifier);
  }

  /**
   * Never returns null here. An unknown property gives an UnknownPropertyDisplayedField
   * placeholder rather than a radio button field. Both branches use INT as the nominal type.
   */
  public GroupedDisplayedField getGroupedDisplayedField(DisplayedFieldEditor displayedFieldEditor,
                                                        ValueSetIdentifier valueSetIdentifier)
  {
    PropertyDisplayedFieldEditor propertyDisplayedFieldEditor = (PropertyDisplayedFieldEditor)displayedFieldEditor;
    PropertyInfo propertyInfo = propertyDisplayedFieldEditor.getPropertyInfo(propertyPath);
    if (propertyInfo == null)
    {
      EditorType nominalType = EditorType.INT;
      return new UnknownPropertyDisplayedField(propertyDisplayedFieldEditor, propertyPath, nominalType, null, this);
    }

    EditorType nominalType = EditorType.INT;
    return new RadioButtonDisplayedField(propertyDisplayedFieldEditor, propertyInfo, propertyPath, nominalType, null,
                                         this,
                                         PropertyDisplayedFieldPiece.determineRule(propertyInfo, propertyPath, null));
  }

  public String getHelpID()
  {
    return helpID;
  }

  public void setHelpID(String helpID)
  {
    this.helpID = helpID;
  }

  public boolean isDesignTimeEditableOnly()
  {
    return isDesignTimeEditableOnly;
  }

  public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier,
                              DisplayedFieldFactory.Interaction interaction,
                              List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser,
                              DesignTimeEnabled designTimeEnabled,
                              EquipmentClassification classification)
  {
    // The true editor builds this button's field and owns the linker. The children are built from
    // the editor that was passed in.
    DisplayedFieldEditor trueEditor = editor.getTrueEditor(this);
    GroupedDisplayedField displayedField = getGroupedDisplayedField(trueEditor, valueSetIdentifier);
    if (displayedField == null)
    {
      System.out.println("Failed to create radio button displayed field.");
      return null;
    }
    // Children are built before this button's field is added, so their fields come earlier in
    // allDisplayedFields.
    List childUIObjects = DisplayedFieldFactory.createChildUIObjects(editor, this, valueSetIdentifier, interaction,
                                                                     allDisplayedFields, lockedFromUser,
                                                                     designTimeEnabled, classification);
    // Exact class match, so the unknown-property placeholder, or any subclass, is passed as
    // invalid.
    boolean isValidDisplayedField = displayedField.getClass() == RadioButtonDisplayedField.class;

    //  Invalid fields are added to the list of fields as well.

    allDisplayedFields.add(displayedField);

    //  Register this button with the linker so that it knows it's part of a group.

    trueEditor.getDisplayedFieldLinker().addToButtonGroup(displayedField);

    DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction = interaction
      .createRadioButton(this, displayedField, childUIObjects, isValidDisplayedField);
    // At this point the field is already in allDisplayedFields and in the button group, even
    // though no UI object comes back.
    if (displayedFieldUIInteraction == null)
      return null;

    //  Enforce locking at the UI level.

    if (lockedFromUser.isLockedFromUser())
      displayedFieldUIInteraction.setEditable(false);
    // Each check can only turn editing off and never turns it back on. A locked piece stays
    // read-only at design time too.
    if ((isDesignTimeEditableOnly()) && (!designTimeEnabled.isDesignTime()))
      displayedFieldUIInteraction.setEditable(false);
    // Attached only after the editable state is final.
    displayedField.setDisplayedFieldUIInteraction(displayedFieldUIInteraction);

    return displayedFieldUIInteraction.getActualUIObject();
  }

  public boolean isValueSetOverridable()
  {
    return isValueSetOverridable;
  }

  @Override public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("PropertyDisplayedFieldPiece: '").append(propertyPath).append("'");
    buffer.append("Trigger Value: '").append(triggerValue).append("' ");
    buffer.append("  Help ID: ").append(helpID).append(" ");
    return buffer.toString();
  }

  /**
   * Returns the state of the read-only markable property.
   *
   * @return true if this piece may be marked as read-only
   */
  public boolean isReadOnlyMarkable()
  {
    return isReadOnlyMarkable;
  }

  /**
   * Sets the state of the read-only markable property.
   *
   * @param readOnlyMarkable the state to set
   */
  public void TOOLS_ONLY_setReadOnlyMarkable(boolean readOnlyMarkable)
  {
    isReadOnlyMarkable = readOnlyMarkable;
  }
}
