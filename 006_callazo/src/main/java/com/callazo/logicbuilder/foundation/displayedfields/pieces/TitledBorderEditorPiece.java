/*
 * Puts a list of child pieces under a display name key to form a titled border. buildUIObject has
 * DisplayedFieldFactory build the UI objects for this piece's children, then passes them with this
 * piece to the interaction's createTitledBorder. The list given to the constructor is kept as is:
 * getChildPieces returns it and addChild appends to it, so all callers share one list.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

public class TitledBorderEditorPiece implements EditorDefinitionPiece, NamedPiece {
  private List<EditorDefinitionPiece> subComponents;
  /**
   * May be null; isEquivalent treats two null keys as a match.
   */
  private String displayNameKey;

  /**
   *
   * @param displayNameKey  the display name key for the <code>TitledBorderEditorPiece</code>
   * @param subComponents  the subcomponents
   */
  public TitledBorderEditorPiece(String displayNameKey, List<EditorDefinitionPiece> subComponents) {
    this.displayNameKey = displayNameKey;
    this.subComponents = subComponents;
  }

  public List<EditorDefinitionPiece> getChildPieces() {
    return subComponents;
  }

  public String getDisplayNameKey() {
    return displayNameKey;
  }
  
  /**
   * The key is passed over as is, and only the child list goes through the copy utility with the
   * deepCopy flag.
   */
  public EditorDefinitionPiece copy(boolean deepCopy) {
    return new TitledBorderEditorPiece(displayNameKey,
                                       EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), deepCopy));
  }

  /**
   * Checks run in order of type, then key, then children. The instanceof test makes a null
   * argument return false and lets subclasses pass.
   */
  public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp) {
    // must be of same class..
    if (!(obj instanceof TitledBorderEditorPiece)) {
      return false;
    }
    // ..and have same displayName
    TitledBorderEditorPiece otherPiece = (TitledBorderEditorPiece)obj;
    // Null-safe comparison: null matches only null, and otherwise String.equals decides, so "a"
    // against null is false.
    if (displayNameKey == null)
    {
      if (otherPiece.displayNameKey != null)
      {
        return false;
      }

    }
    else if (!displayNameKey.equals(otherPiece.displayNameKey))
    {
      return false;
    }

    // ..and same children pieces
    return EditorDefinitionPieceUtility.areEquivalentChildrenPresent(this, otherPiece, forHelp);
  }
  
  public Object buildUIObject(DisplayedFieldEditor editor,
                              ValueSetIdentifier valueSetIdentifier,
                              DisplayedFieldFactory.Interaction interaction,
                              List<DisplayedField> allDisplayedFields,
                              LockedFromUser lockedFromUser,
                              DesignTimeEnabled designTimeEnabled,
                              EquipmentClassification equipmentClassification) {
    // The factory is given this piece so it can build the children's UI objects; no child is built
    // directly here.
    List childObjects = DisplayedFieldFactory.createChildUIObjects(editor,
                                                                   this,
                                                                   valueSetIdentifier,
                                                                   interaction,
                                                                   allDisplayedFields,
                                                                   lockedFromUser,
                                                                   designTimeEnabled,
                                                                   equipmentClassification);
    return interaction.createTitledBorder(this, childObjects);
  }

  /**
   * Add a child to this piece
   * @param newChild the new child
   */
  public void addChild(EditorDefinitionPiece newChild) {
    subComponents.add(newChild);
  }
}
