/*
 * Serves as the property editor for one figure: it builds displayed fields from the figure's
 * definition pieces, paints a shrunk, centered preview of the figure, and relays change
 * notifications. A field reporting a change is broadcast through DisplayedFieldService, while
 * incoming notifications reach the built fields only when they concern this editor's own figure.
 * Edits take effect through figureChanged, which repaints, marks the owner as modified and
 * broadcasts, and through addUndoMemento, which records undo steps. buildEditorUI must run before
 * notifications can reach any field, since the field list starts empty.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldLinker;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class FigureDisplayedFieldEditor implements DisplayedFieldEditor
{
   protected EditorInteraction interaction;
   protected UndoList undoList;
   private ValueSetIdentifier valueSetIdentifier;
   private LockedFromUser lockedFromUser;
   private DesignTimeEnabled designTimeEnabled;
   private Figure figure;
   protected Modifiable modifiable;
   /**
    * One linker per editor, handed out unchanged by getDisplayedFieldLinker.
    */
   private DisplayedFieldLinker displayedFieldLinker = new DisplayedFieldLinker();

   /**
    * Margin, in the preview's coordinate units, taken off the preview width and height before the
    * figure is fitted.
    */
   private static final int BUFFER = 10;

   /**
    * Filled only by buildEditorUI; each call appends, so fields from earlier calls stay in the
    * list and are notified too.
    */
   private List<DisplayedField> displayedFields = new ArrayList<>();
   /**
    * Ordered and allows duplicates: a listener added twice is called twice and needs two removals.
    */
   private List<PropertyChangeListener> propertyChangeListeners = new ArrayList<>();

   public FigureDisplayedFieldEditor(EditorInteraction interaction, UndoList undoList, Definitionable figure, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled)
   {
      this.interaction = interaction;
      this.undoList = undoList;
      this.valueSetIdentifier = valueSetIdentifier;
      this.lockedFromUser = lockedFromUser;
      this.designTimeEnabled = designTimeEnabled;
      // The cast requires the passed object to be a Figure; any other Definitionable throws
      // ClassCastException here.
      this.figure = (Figure)figure;
      this.modifiable = modifiable;
   }

   @Override
   public ValueSetIdentifier getValueSetIdentifier()
   {
      return valueSetIdentifier;
   }

   @Override
   public String getDisplayName(LanguageInfo languageInfo)
   {
      return languageInfo.getText(figure.getDefinition().getDisplayNameResourceKey());
   }

   @Override
   public UserDisplayable getUserDisplayable()
   {
      return figure;
   }

   @Override
   public Definition getDefinition()
   {
      return figure.getDefinition();
   }

   @Override
   public void buildEditorUI(DisplayedFieldFactory.Interaction interaction)
   {
      // Fields are generated from the figure definition's editor pieces, with this editor passed
      // as their owner and the editor's value set, lock and design-time settings forwarded.
      List<? extends DisplayedField> list = DisplayedFieldFactory.build(this, figure.getDefinition().getEditorDefinitionPieces(), valueSetIdentifier, interaction, lockedFromUser, designTimeEnabled);
      displayedFields.addAll(list);
   }

   @Override
   public Evaluator getEvaluator() {
      return null;
   }


   public DisplayedField getBackgroundColorDisplayedField()
   {
      return null;  // todo how do we really implement this?
   }

   public DisplayedField getForegroundColorDisplayedField()
   {
      return null;  // todo how do we really implement this?
   }

   public DisplayedField getFillPatternDisplayedField()
   {
      return null;  // todo how do we really implement this?
   }

   public DisplayedField getLinePatternDisplayedField()
   {
      return null;  // todo how do we really implement this?
   }


   @Override
   public void paintPreview(Graphics2D graphics,Rectangle bounds)
   {
      Rectangle figureBounds = figure.getBounds();
      float scaleFactor = getScaleFactor(figureBounds, bounds);
      // Scaling works on a copy, so the real figure's size and location are untouched; moving the
      // copy to the origin lets the translate below place it purely by the centering offsets.
      Figure scaledFigure = figure.getScaledCopy(scaleFactor);
      scaledFigure.setLocation(new Point(0,0));
      figureBounds = scaledFigure.getBounds();

      //paint figure centered in the preview area
      int x = bounds.width/2 - figureBounds.width/2;
      int y = bounds.height/2 - figureBounds.height/2;
      // Shifts the origin by the centering offsets; for a 110 by 60 preview and a scaled copy of
      // 100 by 25, x = 55 - 50 = 5 and y = 30 - 12 = 18 with integer division.
      graphics.translate(x, y);
      scaledFigure.paint(graphics,scaleFactor,null,null);
      // Translating back restores the caller's transform, so later painting with the same
      // Graphics2D is not offset.
      graphics.translate(-x, -y);
   }

   /**
    * Returns a factor that fits the figure inside the preview less BUFFER, never above 1, so small
    * figures keep their size. Example: a 200 by 50 figure in a 110 by 60 preview gives a viewable
    * 100 by 50; the height gives 50/50 = 1, the width gives 100/200 = 0.5, and 0.5 is returned.
    */
   private float getScaleFactor(Rectangle figureBounds, Rectangle viewableArea)
   {
      float     delta1 = 1;
      float     delta2 = 1;
      int      viewableHeight = viewableArea.height - BUFFER;
      int      viewableWidth = viewableArea.width - BUFFER;

      if (figureBounds.height >= viewableHeight)
      {
         delta1 = findDelta(figureBounds.height, viewableHeight);
      }

      if (figureBounds.width >= viewableWidth)
      {
         delta2 = findDelta(figureBounds.width, viewableWidth);
      }

      // The smaller ratio wins so that the more constrained dimension fits; the other dimension
      // then has room to spare.
      return Math.min(delta1,delta2);
   }

   /**
    * Ratio of the smaller to the larger value, so it is at most 1 whichever argument is the figure
    * size; the preview must be larger than BUFFER in a dimension for the ratio there to be
    * positive.
    */
   private float findDelta(int first, int second)
   {
      return (float) Math.min(first,second) / Math.max(first,second);
   }

   /**
    * Called after the figure is edited: requests a repaint, flags the owner as modified and
    * broadcasts the change through DisplayedFieldService with this editor as source.
    */
   public void figureChanged()
   {
      interaction.needsRepainting(null);
      modifiable.setModified(true, 4);
      DisplayedFieldService.notifyDisplayedFieldChanged(this, figure);
   }

   public void addUndoMemento(Memento memento)
   {
      undoList.add(memento);
   }

   @Override
   public void notificationOfDisplayedFieldChange(Definitionable changedObject)
   {
      // Identity comparison: notifications about any other object, even an equal one, are ignored.
      if (changedObject != figure)
      {
         return;
      }

      for (DisplayedField displayedField : displayedFields)
      {
         displayedField.notificationOfDisplayedFieldChange();
      }

   }

   @Override
   public void notificationFromDisplayedFieldOfChange()
   {
      // A change reported by one of this editor's fields is broadcast with the figure as the
      // changed object.
      DisplayedFieldService.notifyDisplayedFieldChanged(this, figure);
   }

   @Override
   public DisplayedFieldEditor getTrueEditor(EditorDefinitionPiece piece)
   {
      // Every piece maps to this same editor, whatever piece is given.
      return this;
   }

   @Override
   public DisplayedFieldLinker getDisplayedFieldLinker() {
      return displayedFieldLinker;
   }

   @Override
   public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener)
   {
      propertyChangeListeners.add(propertyChangeListener);
   }

   @Override
   public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener)
   {
      propertyChangeListeners.remove(propertyChangeListener);
   }

   @Override
   public void removeAllPropertyChangeListeners()
   {
      propertyChangeListeners.clear();
   }

   /**
    * Calls listeners in registration order; a listener that adds or removes listeners during this
    * loop makes the ArrayList iterator throw ConcurrentModificationException.
    */
   public void notifyPropertyChangeListeners(Object editedObject, Path path, ValueSetIdentifier valueSetIdentifier, String value)
   {
      for (PropertyChangeListener propertyChangeListener : propertyChangeListeners)
      {
         propertyChangeListener.propertyChanged(editedObject, path, valueSetIdentifier, value);
      }
   }
}
