/*
 * Edits a boolean DisplayedField with a check box. When the field's editor hint is Boolean true,
 * the box is shown inverted. Conversion between the stored string and the box state goes through
 * two overridable hooks, so subclasses can store other forms. Each click saves at once: a rejected
 * save flips the box back and marks it red, and otherwise the field's validation result sets the
 * red colour and tooltip. Definition mode disables the box and routes clicks to a
 * SelectionListener.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class CheckBoxDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent
{
   private JCheckBox checkBox;
   private MouseListener selectionMouseListener;
   /**
    * Captured right after the box is created, before any error colouring, so it can be restored
    * later.
    */
   protected Color defaultBackground;
   /**
    * Stays null until setDisplayedField reads the editor hint, so save must not run before a field
    * is bound.
    */
   private Boolean isReversed;

   public CheckBoxDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer,
                                            ExternalPopupAssistant externalPopupAssistant)
   {
      super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
   }

   protected void setupUI()
   {
      checkBox = new JCheckBox();
      defaultBackground = checkBox.getBackground();
      setupListener();
   }

   @Override
   protected JComponent getReadOnlyAssistantComponent()
   {
      return checkBox;
   }

   protected void setupListener()
   {
      // Every toggle by the user fires this and saves at once; there is no separate commit step.
      checkBox.addActionListener(new AbstractAction()
      {
         public void actionPerformed(ActionEvent e)
         {
            save();
         }
      });
      checkBox.addMouseListener(new MouseAdapter()
      {
         public void mouseReleased(MouseEvent e)
         {
            if (e.getButton() == MouseEvent.BUTTON3)
            {
               showPopup(checkBox, e.getPoint());
            }
         }

      });
   }

   /**
    * Hook that maps the logical value to the stored string, by default "true" or "false";
    * subclasses may override it.
    */
   protected String getValueToStoreInDisplayedFieldFromCheckBox(boolean valueAsBoolean)
   {
      return Boolean.toString(valueAsBoolean);
   }

   /**
    * Boolean.valueOf gives true only for "true" in any case, so null, empty or other strings show
    * as false.
    */
   protected boolean getValueToStoreInCheckBoxFromDisplayedField()
   {
      return Boolean.valueOf(displayedField.getValue());
   }

   public Object getActualUIObject()
   {
      return checkBox;
   }


   @Override
   public void setDisplayedField(DisplayedField displayedField)
   {
      super.setDisplayedField(displayedField);

      // Clears any red from an earlier field before validate runs again.
      checkBox.setBackground(defaultBackground);
      // The hint must be a Boolean or null; null means not inverted.
      isReversed = (Boolean) displayedField.getEditorHint();
      if (isReversed == null) isReversed = false;
      boolean value = getValueToStoreInCheckBoxFromDisplayedField();
      // Example: stored "true" with the hint true shows an unchecked box.
      if (isReversed)
         value = !value;
      checkBox.setSelected(value);
      validate();
   }


   protected void validate()
   {
      // Validates the stored value, not the box state, as the BOOL editor type.
      final DisplayedFieldError displayedFieldError = displayedField.validate(displayedField.getValue(), EditorType.BOOL);
      if (displayedFieldError != null)
      {
         checkBox.setBackground(Color.RED);
         checkBox.setOpaque(true);
         checkBox.setToolTipText(displayedFieldError.getMessage(getApplicationLanguageInfo()));
      }
      else
      {
         checkBox.setForeground(Color.BLACK);
         checkBox.setOpaque(false);
         checkBox.setToolTipText(null);
      }
   }

   private void save()
   {
      // Ignores clicks made before any field is bound.
      if ((displayedField) == null) return;
      boolean valueAsBoolean = checkBox.isSelected();
      // Undoes the display inversion, so an unchecked box on an inverted field saves "true".
      if (isReversed)
         valueAsBoolean = !valueAsBoolean;
      String newValue = getValueToStoreInDisplayedFieldFromCheckBox(valueAsBoolean);
      final DisplayedFieldError displayedFieldError = displayedField.setValue(newValue);
      if(displayedFieldError != null)
      {
         // A setValue error means the field rejected the value, so the box is marked red with the
         // message.
         checkBox.setToolTipText("Internal error: "+displayedFieldError.getMessage(getApplicationLanguageInfo()));
         checkBox.setBackground(Color.red);
         checkBox.setOpaque(true);
         // Puts the box back to its state before the click; setSelected fires no action event, so
         // save is not re-entered.
         checkBox.setSelected(!checkBox.isSelected());
         // Returning here skips validate, which would otherwise replace the rejection tooltip.
         return;
      }
      else
      {
         checkBox.setToolTipText(null);
         checkBox.setBackground(defaultBackground);
      }
      validate();
   }

   public void finished()
   {
      checkBox.removeMouseListener(selectionMouseListener);
   }


   /**
    * Calls before the first one find the listener null, which removal ignores; later calls swap
    * the old click handler for a new one.
    */
   public void setDefinitionMode(final SelectionListener selectionListener)
   {
      super.setDefinitionMode(selectionListener);
      checkBox.setEnabled(false);
      checkBox.removeMouseListener(selectionMouseListener);
      selectionMouseListener = new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            // Passes false as the last argument when Ctrl is held during the click.
            selectionListener.selected(displayedField, CheckBoxDisplayedFieldUIComponent.this, !e.isControlDown());
         }
      };
      checkBox.addMouseListener(selectionMouseListener);
      checkBox.setEnabled(false);
   }


   /**
    * A check box is normally transparent, so it is made opaque only while highlighted for the
    * colour to show.
    */
   public void highlight(boolean isHighlighted, Color highlightColor)
   {
      RendererConstants.highlightBackground(checkBox, isHighlighted, highlightColor);
      // only opaque while highlighted so the highlight background shows
      if (isHighlighted)
      {
         checkBox.setOpaque(true);
      }
      else
      {
         checkBox.setOpaque(false);
      }
   }

   public void setFocus()
   {
      // Brings an enclosing tab into view before the focus request.
      EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(checkBox);
      // do this later so the focus request runs after pending UI events
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            checkBox.requestFocus();
         }
      });
   }

   @Override
   public void setEditable(boolean editable)
   {
      super.setEditable(editable);
      // The check box has no read-only text mode, so disabling it is how it blocks edits.
      checkBox.setEnabled(editable);
   }
}
