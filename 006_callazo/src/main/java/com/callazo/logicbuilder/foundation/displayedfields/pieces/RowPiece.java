package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.ConditionallyShownPiece;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalPayload;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Contains layout information for subcomponents.  Subcomponents should be laid out in the same row</p>
 */
public class RowPiece implements EditorDefinitionPiece, ConditionallyShownPiece,
                                 NamedPiece
{
  private String                     displayNameKey;
  private List<EditorDefinitionPiece> subComponents;

  /**
   * Conditional information for this piece.
   * @see com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo
   */
  private ConditionallyShownInfo conditionallyShownInfo;

  /**
   * <p>Creates a <code>RowPiece</code>.  The label for this row will have the
   * text with resource key <code>displayNameKey</code>.  The subcomponents
   * should be laid out in a row within the editor.</p>
   */
  public RowPiece(String displayNameKey, List<EditorDefinitionPiece> subComponents)
  {
    // The caller's list is kept as it is, not copied. Later changes to that list change this row.
    this.displayNameKey = displayNameKey;
    this.subComponents  = subComponents;
  }

  /**
   * <p>Creates a <code>RowPiece</code>.  The label for this row will have the
   * text with resource key <code>displayNameKey</code>.  The subcomponent
   * should be laid out in a row within the editor.  A null resource key
   * indicates that there is no label.</p>
   */
  public RowPiece(String displayNameKey, EditorDefinitionPiece subComponent)
  {
    this.displayNameKey = displayNameKey;
    // A mutable list, so children can still be added after construction.
    subComponents = new ArrayList<EditorDefinitionPiece>();
    subComponents.add(subComponent);
  }

  public List<EditorDefinitionPiece> getChildPieces()
  {
    return subComponents;
  }

  public String getDisplayNameKey()
  {
    return displayNameKey;
  }

  /**
   * Gets the {@link ConditionallyShownInfo} for this piece if any.  Will be null if
   * no conditional behavior is being modeled.
   * @see ConditionallyShownInfo
   */
  public ConditionallyShownInfo getConditionallyShownInfo()
  {
    return conditionallyShownInfo;
  }

  /**
   * Sets the {@link ConditionallyShownInfo} for this piece.
   * @see ConditionallyShownInfo
   */
  public void setConditionallyShownInfo(ConditionallyShownInfo conditionalInfo)
  {
    this.conditionallyShownInfo = conditionalInfo;
  }

  /**
   * The label is kept by default.
   */
  public EditorDefinitionPiece copy(boolean isLinksExplicitlySpecified)
  {
    return copy(isLinksExplicitlySpecified, true);
  }

  public EditorDefinitionPiece copy(boolean isLinksExplicitlySpecified, boolean isRequiredToMaintainDisplayName)
  {
    String displayName = null;
    // Passing false gives an unlabelled row, the same as a null key in the constructor.
    if (isRequiredToMaintainDisplayName)
      displayName = displayNameKey;

    RowPiece rowPiece =
      new RowPiece(displayName,
                   EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(),
                                                                          isLinksExplicitlySpecified));

    /* copy conditional info if any */
    if (conditionallyShownInfo != null) rowPiece.setConditionallyShownInfo(conditionallyShownInfo.copy());

    return rowPiece;
  }


  /**
   * Only the label key and the children decide equivalence. Conditional info is ignored.
   */
  public boolean isEquivalent(EditorDefinitionPiece obj, boolean isMaintainingTopologyEquivalence)
  {
    if (! (obj instanceof RowPiece)) return false;

    RowPiece otherRow = (RowPiece) obj ;

    if (displayNameKey == null)
    {
      if (otherRow.displayNameKey != null) return false;
    }
    else
    {
      if (! displayNameKey.equals(otherRow.displayNameKey)) return false;
    }

    return EditorDefinitionPieceUtility.areEquivalentChildrenPresent (this, otherRow, isMaintainingTopologyEquivalence);
  }

  /**
   * <p>Builds the UI object for this row, including any {@link ConditionallyShownPiece}s that are shown.</p>
   */
  public Object buildUIObject(DisplayedFieldEditor editor,
                              ValueSetIdentifier equipmentIndex,
                              DisplayedFieldFactory.Interaction interaction,
                              List<DisplayedField> allDisplayedFields,
                              LockedFromUser forceToTypeLocked,
                              DesignTimeEnabled equipmentContextNeeded,
                              EquipmentClassification classification)
  {
    DisplayedFieldEditor trueEditor  =  editor.getTrueEditor(this);
    // Visibility is judged with the true editor's evaluator for the given value set and
    // classification.
    ConditionalPayload   payload     =  new ConditionalPayload(trueEditor.getEvaluator(), equipmentIndex, classification);

    // A hidden row returns before its children are built, so none of their UI objects are created.
    if (!DisplayedFieldFactory.isShown(this, payload)) return null;

    //  Create any UI objects for child pieces that are shown
    List childUIObjects =
      DisplayedFieldFactory.createChildUIObjects(editor, this, equipmentIndex, interaction, allDisplayedFields,
                                                 forceToTypeLocked, equipmentContextNeeded, classification);

    return interaction.createRow(this, childUIObjects);
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("RowPiece ");
    if (displayNameKey != null)
      buffer.append(" '").append(displayNameKey).append('\'');

    if (conditionallyShownInfo != null)
      buffer.append(" [conditionally shown]");

    // For example, one child gives "RowPiece  'key' Only child: <child>", and three children give
    // "RowPiece  'key' 3 children".
    if (! subComponents.isEmpty())
    {
      if (subComponents.size() == 1)
        buffer.append(" Only child: ").append(subComponents.get(0));
      else
        buffer.append(" ").append(subComponents.size()).append(" children");
    }
    return buffer.toString();
  }
}
