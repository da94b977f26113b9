/*
 * Base class for Swing widgets that edit one DisplayedField. A caller constructs it, then calls
 * initialize(), which runs the subclass's setupUI and, if the subclass names a component, wraps
 * that component in a ReadOnlyAssistant. The popup menu is built lazily on the first right-click.
 * It combines optional cut/copy/paste entries, the read-only assistant's entries and a help item,
 * and setEditable throws it away so the next show rebuilds it. Subclasses reach shared behaviour
 * through hooks that return null by default and through showPopup and showHelp. The editable flag
 * is shared between the popup's assistants and the subclass widgets.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.CutCopyPastePopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponentChangeListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.ReadOnlyAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public abstract class AbstractDisplayedFieldUIComponent implements DisplayedFieldUIComponent
{
   /**
    * Listeners told by update() that the field changed; they are kept in insertion order and
    * duplicates are allowed.
    */
   protected List<DisplayedFieldUIComponentChangeListener> listeners;
   protected DisplayedField displayedField;
   private JPopupMenu popup;
   private ExternalPopupAssistant externalPopupAssistant;
   private ReadOnlyAssistant readOnlyAssistant;
   protected LanguageInfo applicationLanguageInfo;
   private FrameParentHTMLViewer frameParentHTMLViewer;
   private CutCopyPastePopupAssistant cutCopyPastePopupAssistant;
   /**
    * Starts true, so a component counts as editable until setEditable(false) is called; the
    * cut/copy/paste assistant copies this flag when the popup is built.
    */
   private boolean editable = true;

   protected AbstractDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer,
                                               ExternalPopupAssistant externalPopupAssistant)
   {
      this.listeners = new ArrayList<DisplayedFieldUIComponentChangeListener>();
      this.applicationLanguageInfo = applicationLanguageInfo;
      this.frameParentHTMLViewer = frameParentHTMLViewer;
      this.externalPopupAssistant = externalPopupAssistant;
   }

   /**
    * Must run once, before setDisplayedField or getComponent are used, because those rely on the
    * widgets from setupUI and on the assistant created here.
    */
   public void initialize()
   {
      setupUI();
      JComponent component = getReadOnlyAssistantComponent();
      if (component != null)
      {
         // if there are no components to alter then no point creating the assistant as it will do nothing
         readOnlyAssistant = createReadOnlyAssistant();
         readOnlyAssistant.wrapComponent(component);
      }
   }

   /**
    * Protected factory, so a subclass can supply its own ReadOnlyAssistant.
    */
   protected ReadOnlyAssistant createReadOnlyAssistant()
   {
      return new ReadOnlyAssistant(applicationLanguageInfo);
   }

   protected abstract void setupUI();

   /**
    * Subclasses override this to push the field's value into their widgets and call super first,
    * so the assistant sees the new field before the widgets refresh.
    */
   public void setDisplayedField(DisplayedField displayedField)
   {
      this.displayedField = displayedField;
      if (readOnlyAssistant != null)
         readOnlyAssistant.setDisplayedField(displayedField);
   }

   public boolean addDisplayedFieldUIComponentChangeListener(DisplayedFieldUIComponentChangeListener listener)
   {
      return listeners.add(listener);
   }

   public boolean removeDisplayedFieldUIComponentChangeListener(DisplayedFieldUIComponentChangeListener listener)
   {
      return listeners.remove(listener);
   }

   public DisplayedField getDisplayedField()
   {
      return displayedField;
   }

   /**
    * Re-applies the current field through the possibly overridden setDisplayedField, so widgets
    * reload the field's current value before each listener's fieldChanged runs.
    */
   public void update()
   {
      setDisplayedField(displayedField);
      for (DisplayedFieldUIComponentChangeListener listener : listeners)
      {
         listener.fieldChanged();
      }
   }

   /**
    * shows a popup menu for this component, creating it first if necessary
    *
    * @param component        with which the popup is associated, for UI purposes
    * @param point            location of the popup, relative to this component
    */
   protected void showPopup(JComponent component, Point point)
   {
      // Builds the menu only if it is null, which happens on the first show or after setEditable
      // has discarded it.
      createPopupIfNecessary(component);
      if (popup != null)
      {
         // This assistant exists only if createCutCopyPasteInteraction returned non-null when the
         // menu was built; it gets the click point before every show.
         if (cutCopyPastePopupAssistant != null)
            cutCopyPastePopupAssistant.preShowPopup(point);
         // Called before every show, whereas notifyPopupCreated runs once per menu build.
         if (externalPopupAssistant != null)
            externalPopupAssistant.notifyPopupAboutToBeDisplayed(popup, this, displayedField, component);
         popup.show(component, point.x, point.y);
      }
   }

   /**
    * Checks if the popup menu has yet been created, and if not creates it.
    *
    * @param component - component that the menu will be popped over.
    */
   private void createPopupIfNecessary(JComponent component)
   {
      // Once built, the menu is reused until setEditable changes state and clears it.
      if (popup != null)
         return;
      popup = new JPopupMenu();
      CutCopyPastePopupAssistant.CutCopyPasteSelectAllInteraction cutCopyPasteInteraction = createCutCopyPasteInteraction();
      if (cutCopyPasteInteraction != null)
      {
         cutCopyPastePopupAssistant = new CutCopyPastePopupAssistant(cutCopyPasteInteraction);
         // Cut/copy/paste entries take the editable state current at build time, which is why
         // setEditable forces a rebuild.
         cutCopyPastePopupAssistant.setEnabled(editable);
         cutCopyPastePopupAssistant.appendToMenu(popup, applicationLanguageInfo, true);
      }
      if (readOnlyAssistant != null)
         readOnlyAssistant.appendToMenu(popup, true);
      // Reads the help ID from the bound field, so a field must be set before the first popup; the
      // help item appears only when the ID is non-null.
      String helpID = displayedField.getDisplayedFieldPiece().getHelpID();
      if (helpID != null)
      {
         popup.add(new InternationalizedMenuItem(new InternationalizedAbstractAction(applicationLanguageInfo, "whats-this")
         {
            public void actionPerformed(ActionEvent e)
            {
               showHelp();
            }

         }, applicationLanguageInfo, 1));
      }
      if (externalPopupAssistant != null)
         externalPopupAssistant.notifyPopupCreated(popup, this, displayedField, component);
   }

   /**
    * Hook that returns null by default, which leaves cut/copy/paste out of the popup.
    */
   protected CutCopyPastePopupAssistant.CutCopyPasteSelectAllInteraction createCutCopyPasteInteraction()
   {
      // implement if the extending class supports cut/copy/paste/select all
      return null;
   }

   /**
    * Hook that returns null by default; initialize then creates no ReadOnlyAssistant, and the null
    * checks elsewhere skip it.
    */
   protected JComponent getReadOnlyAssistantComponent()
   {
      // implement if the extending class supports read only
      return null;
   }

   /**
    * Shared by the popup help item and subclass keyboard handlers; it does nothing when the field
    * has no help ID.
    */
   protected void showHelp()
   {
      String helpID = displayedField.getDisplayedFieldPiece().getHelpID();
      if (helpID == null)
         return;
      frameParentHTMLViewer.displayPageUnderPrefixAddress(helpID);
   }

   /**
    * The component comes from the read-only assistant, so this relies on initialize having created
    * one.
    */
   public JComponent getComponent()
   {
      return readOnlyAssistant.getComponent();
   }

   /**
    * The selection listener is not used here; subclasses take it to route clicks, while the base
    * class only switches the assistant into definition mode.
    */
   public void setDefinitionMode(SelectionListener selectionListener)
   {
      if (readOnlyAssistant != null)
         readOnlyAssistant.setDefinitionMode();
   }


   public void setEditable(boolean editable)
   {
      // An unchanged value returns early and keeps the existing popup.
      if (this.editable == editable) return;
      this.editable = editable;
      // get rid of popup menu so it gets recreated with the new state next time it's shown
      this.popup = null;
      if (readOnlyAssistant != null)
         readOnlyAssistant.setEnabled(editable);
      if (cutCopyPastePopupAssistant != null)
         cutCopyPastePopupAssistant.setEnabled(editable);
   }

   public ReadOnlyAssistant getReadOnlyAssistant()
   {
      return readOnlyAssistant;
   }

   public LanguageInfo getApplicationLanguageInfo()
   {
      return applicationLanguageInfo;
   }


}
