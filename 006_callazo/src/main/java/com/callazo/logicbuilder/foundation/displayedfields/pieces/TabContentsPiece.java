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

import java.util.List;

/**
 * <p>A tab in the editor.  Could be hidden or shown depending on conditional
 * behavior information.</p>
 */
public class TabContentsPiece implements EditorDefinitionPiece, ConditionallyShownPiece
{
  private List<EditorDefinitionPiece> subComponents;
  private String displayNameKey;
  private ConditionallyShownInfo      conditionallyShownInfo;
  private boolean                     hideScrollPane;


  /**
   * <p>Creates a <code>TabContentsPiece</code>.</p>
   * @param displayNameKey the text that appears in the tab's name (typically the resource key for that label).
   * @param subComponents the list of children to appear in the tabbed pane.
   * @param hideScrollPane true if the scroll pane should be suppressed
   * @see #getChildPieces()
   */
  public TabContentsPiece(String displayNameKey, List<EditorDefinitionPiece> subComponents, boolean hideScrollPane)
  {
    this.displayNameKey      = displayNameKey;
    // The caller's list is kept by reference.
    this.subComponents       = subComponents;
    this.hideScrollPane      = hideScrollPane;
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
  public void setConditionallyShownInfo(ConditionallyShownInfo info)
  {
    this.conditionallyShownInfo = info;
  }

  public List<EditorDefinitionPiece> getChildPieces()
  {
    return subComponents;
  }

  public String getDisplayNameKey()
  {
    return displayNameKey;
  }

  public EditorDefinitionPiece copy(boolean isLinksExplicitlySpecified)
  {
    // The child pieces are copied. hideScrollPane is carried over, and the conditional info is
    // copied separately below.
    TabContentsPiece piece = new TabContentsPiece(displayNameKey, EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), isLinksExplicitlySpecified), hideScrollPane);

    /* copy conditional info if any */
    if (conditionallyShownInfo != null) piece.setConditionallyShownInfo(conditionallyShownInfo.copy());

    return piece;
  }

  /**
   * Only the name key is compared. The children, the conditional info and hideScrollPane do not
   * affect equivalence, unlike in RowPiece.
   */
  public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean isMaintainingTopologyEquivalence)
  {
    if (!(otherPiece instanceof TabContentsPiece)) return false;

    TabContentsPiece other = (TabContentsPiece) otherPiece;
    // Two unnamed tabs count as equivalent.
    if (displayNameKey == null)  return (other.displayNameKey == null);

    return (displayNameKey.equals(other.displayNameKey));

  }

  public Object buildUIObject(DisplayedFieldEditor editor,
                              ValueSetIdentifier equipmentIndex,
                              DisplayedFieldFactory.Interaction interaction,
                              List<DisplayedField> allDisplayedFields,
                              LockedFromUser forceToTypeNone,
                              DesignTimeEnabled equipmentContextNeeded,
                              EquipmentClassification equipmentProperties)
  {
    DisplayedFieldEditor trueEditor = editor.getTrueEditor(this);
    // Visibility uses the true editor's evaluator, while the children below are built from the
    // editor that was passed in.
    ConditionalPayload payload = new ConditionalPayload(trueEditor.getEvaluator(), equipmentIndex, equipmentProperties);

    // A hidden tab returns null before any child is built, so none of its fields reach
    // allDisplayedFields.
    if (!DisplayedFieldFactory.isShown(this, payload)) return null;

    /*  Create all children objects  */
    List childUIObjects = DisplayedFieldFactory.createChildUIObjects(editor, this, equipmentIndex, interaction, allDisplayedFields, forceToTypeNone, equipmentContextNeeded, equipmentProperties);

    return interaction.createSingleTabbedPane(this, childUIObjects);
  }

  @Override
  public String toString()
  {
    String name = displayNameKey;
    if (name == null) name = "[no name]";
    // For example, "Tab:  '[no name]'  children: 3" for an unnamed tab with three children.
    return "Tab:  '" + name + "'  children: " + subComponents.size() ;
  }

  public boolean hideScrollPane()
  {
    return hideScrollPane;
  }
}
