/*
 * Edits a DisplayedField's text in a wrapping multi-line text area inside a vertical-only scroll
 * pane. The text is written to the field when focus is lost or on Ctrl+Enter, F1 opens help, and
 * releasing the right button opens the base class popup. The scroll pane is the component handed
 * to the read-only assistant, and the text area is the target for cut/copy/paste. Definition mode
 * disables the text and sends clicks to a SelectionListener.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.CutCopyPastePopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class AlarmTextDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent
{
   private JScrollPane scrollPane;
   private JTextArea textArea;
   private MouseListener selectionMouseListener;

   public AlarmTextDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer,
                                             ExternalPopupAssistant externalPopupAssistant)
   {
      super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
   }

   protected void setupUI()
   {
      // Four rows and zero columns: the preferred height covers four lines of the font, and the
      // width is left to the layout.
      textArea = new JTextArea(4, 0);
      textArea.setLineWrap(true);
      textArea.setWrapStyleWord(true);
      Font font = getApplicationLanguageInfo().getFont();
      textArea.setFont(font);
      scrollPane = new JScrollPane(textArea);
      // Horizontal scrolling is never needed because lines wrap at word boundaries.
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      // fix min and max heights to the text area's preferred height plus the border
      Dimension preferredSize = textArea.getPreferredSize();
      // Example: a preferred height of 64 with top and bottom insets of 1 each gives 66 for both
      // the minimum and maximum height, so the pane never grows or shrinks vertically, while its
      // width may range from 25 up without limit.
      Insets borderInsets = scrollPane.getBorder().getBorderInsets(scrollPane);
      int extraPadding = borderInsets.top + borderInsets.bottom;
      scrollPane.setMinimumSize(new Dimension(25, preferredSize.height + extraPadding));
      scrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredSize.height + extraPadding));
      // add listeners
      textArea.addFocusListener(new FocusAdapter()
      {
         // Commits the text on every focus loss, even if it did not change.
         public void focusLost(FocusEvent e)
         {
            displayedField.setValue(textArea.getText());
         }

      });

      textArea.addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent e)
         {
            // Ctrl+Enter commits without leaving the field; plain Enter still inserts a newline as
            // JTextArea normally does.
            if (e.getKeyCode() == KeyEvent.VK_ENTER && e.isControlDown())
            {
               displayedField.setValue(textArea.getText());
            }
            else if (e.getKeyCode() == KeyEvent.VK_F1)
            {
               showHelp();
            }
         }

      });
      textArea.addMouseListener(new MouseAdapter()
      {
         public void mouseReleased(MouseEvent e)
         {
            // Reacts to the right button on release, with the point taken relative to the text
            // area.
            if (e.getButton() == MouseEvent.BUTTON3)
            {
               showPopup(textArea, e.getPoint());
            }
         }
      });
   }


   /**
    * Cut, copy, paste and select-all act on the text area itself, not on the scroll pane.
    */
   @Override
   protected CutCopyPastePopupAssistant.CutCopyPasteSelectAllInteraction createCutCopyPasteInteraction()
   {
      return new CutCopyPastePopupAssistant.TextComponentInteraction(textArea);
   }

   /**
    * Handing over the scroll pane lets the read-only assistant treat the whole scrolled area as
    * one unit.
    */
   @Override
   protected JComponent getReadOnlyAssistantComponent()
   {
      return scrollPane;
   }

   /**
    * Returns the read-only assistant's component rather than the raw text area.
    */
   public Object getActualUIObject()
   {
      return getComponent();
   }


   @Override
   public void setDisplayedField(DisplayedField displayedField)
   {
      // Calls super first so the read-only assistant is bound to the new field before the text
      // refreshes.
      super.setDisplayedField(displayedField);
      textArea.setText(displayedField.getValue());
      // Moving the caret to 0 scrolls long text back to its start instead of leaving the view at
      // the end.
      textArea.setCaretPosition(0);
   }

   public void setDefinitionMode(final SelectionListener selectionListener)
   {
      super.setDefinitionMode(selectionListener);
      textArea.setEnabled(false);
      // Removes any earlier selection listener so repeated calls do not stack handlers; on the
      // first call the field is null, and AWT ignores a null listener.
      textArea.removeMouseListener(selectionMouseListener);
      selectionMouseListener = new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            // Passes false as the last argument when Ctrl is held during the click, and true
            // otherwise.
            selectionListener.selected(displayedField, AlarmTextDisplayedFieldUIComponent.this, !e.isControlDown());
         }
      };
      textArea.addMouseListener(selectionMouseListener);
   }


   public void highlight(boolean isHighlighted, Color highlightColor)
   {
      RendererConstants.highlightBackground(textArea, isHighlighted, highlightColor);
   }

   public void finished()
   {
      // Detaches only the definition-mode click listener; the editing listeners from setupUI stay
      // attached.
      textArea.removeMouseListener(selectionMouseListener);
   }

   public void setFocus()
   {
      // Makes sure an enclosing tab is showing before the focus request.
      EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(textArea);

      // do this later so the focus request runs after pending UI events
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            textArea.requestFocus();
            textArea.selectAll();
         }
      });
   }


   /**
    * Besides the base bookkeeping, toggles text editing and switches between the look-and-feel's
    * active and inactive text field backgrounds.
    */
   @Override
   public void setEditable(boolean editable)
   {
      super.setEditable(editable);
      textArea.setEditable(editable);
      if (editable)
         textArea.setBackground(UIManager.getColor("TextField.background"));
      else
         textArea.setBackground(UIManager.getColor("TextField.inactiveBackground"));
   }

}
