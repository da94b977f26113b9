package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

/**
 * <p>Displays static text in an editor.  The text may be given directly or
 * through a resource key.</p>
 */
public class StaticTextEditorPiece implements EditorDefinitionPiece, NamedPiece
{
  private String displayNameKey;
  private boolean isResourceKey;
  private boolean isBold;
  private Color   color;

  /**
   * <p>Creates a <code>StaticTextEditorPiece</code> from the text
   * or the text with key <code>displayNameKey</code>.</p>
   *
   * @param displayNameKey the text or the resource key for the text.
   * @param isResourceKey  <code>true</code> if the displayNameKey is a resource key for the text,
   *                       <code>false</code> if it is the text itself.
   * @param isBold         <code>true</code> if the text is to be shown in bold
   * @param color          the color in which the text is to be displayed
   */
  public StaticTextEditorPiece(String displayNameKey, boolean isResourceKey, boolean isBold, Color color)
  {
    this.displayNameKey = displayNameKey;
    this.isResourceKey  = isResourceKey;
    this.isBold         = isBold;
    this.color          = color;
  }

  @Override
  public String toString()
  {
    // A piece that is not bold still gets the trailing space, for example "Title ".
    return displayNameKey + " " + (isBold ? "bold" : "");
  }

  public List<EditorDefinitionPiece> getChildPieces()
  {
    return Collections.emptyList();
  }

  public String getDisplayNameKey()
  {
    return displayNameKey;
  }

  public boolean isResourceKey()
  {
    return isResourceKey;
  }

  public boolean isBold()
  {
    return isBold;
  }

  public Color getColor()
  {
    return color;
  }

  public EditorDefinitionPiece copy(boolean isLinksExplicitlySpecified)
  {
    // The same Color object is shared. AWT colors are immutable.
    return new StaticTextEditorPiece(displayNameKey, isResourceKey, isBold, color);
  }

  /**
   * Resource-key flag, text and boldness are compared. Colour is not, so pieces that differ only
   * in colour are equivalent.
   */
  public boolean isEquivalent(EditorDefinitionPiece obj, boolean isMaintainingTopologyEquivalence)
  {
    if (!(obj instanceof StaticTextEditorPiece))
      return false;
    StaticTextEditorPiece otherPiece = (StaticTextEditorPiece)obj;

    if (isResourceKey != otherPiece.isResourceKey)
      return false;
    if (displayNameKey == null)
    {
      if (otherPiece.displayNameKey != null)
        return false;
    }
    else if (!displayNameKey.equals(otherPiece.displayNameKey))
      return false;

    if (isBold != otherPiece.isBold)
      return false;

    return true;
  }

  public Object buildUIObject(DisplayedFieldEditor editor,
                              ValueSetIdentifier equipmentIndex,
                              DisplayedFieldFactory.Interaction interaction,
                              List<DisplayedField> allDisplayedFields,
                              LockedFromUser forceToTypeNone,
                              DesignTimeEnabled equipmentContextNeeded,
                              EquipmentClassification classification)
  {
    // No displayed field is created or added to allDisplayedFields, and locking and design-time
    // state are not applied. Static text has no editable property.
    return interaction.createStaticText(this);
  }
}
