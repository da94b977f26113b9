/*
 * Builds the edit items of a field's popup menu and keeps them in step with the field.
 * appendToMenu creates one action per item, each forwarding to a CutCopyPasteSelectAllInteraction,
 * and adds them to the menu. Before each showing, preShowPopup recomputes which actions are
 * enabled from the interaction's selection and editability, the assistant's own enabled flag and
 * the system clipboard. TextComponentInteraction is the interaction for a Swing text component.
 * preShowPopup has no effect until appendToMenu has run.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * The cut, copy, paste and select all items of a field's popup menu, each enabled before the menu
 * shows by what the field allows then.
 */
public class CutCopyPastePopupAssistant {

    /** What the items act on. */
    public interface CutCopyPasteSelectAllInteraction {
        boolean hasSelection();

        boolean isEditable();

        void cut();

        void copy();

        void paste();

        void selectAll();
    }

    /** The items acting on a text component. */
    public static class TextComponentInteraction implements CutCopyPasteSelectAllInteraction {
        private final JTextComponent textComponent;

        public TextComponentInteraction(JTextComponent textComponent) {
            this.textComponent = textComponent;
        }

        public boolean hasSelection() {
            // Start equals end when there is only a caret, so an empty selection counts as none.
            return textComponent.getSelectionStart() != textComponent.getSelectionEnd();
        }

        public boolean isEditable() {
            // A disabled text component counts as not editable even when its editable flag is set,
            // so cut and paste stay off for it.
            return textComponent.isEditable() && textComponent.isEnabled();
        }

        public void cut() {
            textComponent.cut();
        }

        public void copy() {
            textComponent.copy();
        }

        public void paste() {
            textComponent.paste();
        }

        public void selectAll() {
            textComponent.selectAll();
        }
    }

    private final CutCopyPasteSelectAllInteraction interaction;
    private InternationalizedAbstractAction cutAction;
    private InternationalizedAbstractAction copyAction;
    private InternationalizedAbstractAction pasteAction;
    private InternationalizedAbstractAction selectAllAction;
    /**
     * Starts true. When false, preShowPopup treats the field as not editable, which turns off cut
     * and paste but leaves copy and select all as computed.
     */
    private boolean isEnabled = true;

    public CutCopyPastePopupAssistant(CutCopyPasteSelectAllInteraction interaction) {
        this.interaction = interaction;
    }

    /**
     * The strings are the language keys of the item labels. Each call makes new actions and
     * overwrites the fields, so afterwards preShowPopup updates only the items from the latest
     * call.
     */
    public void appendToMenu(JPopupMenu popupMenu, LanguageInfo languageInfo, boolean appendSeparator) {
        cutAction = new InternationalizedAbstractAction(languageInfo, "cut") {
            public void actionPerformed(ActionEvent e) {
                interaction.cut();
            }
        };
        copyAction = new InternationalizedAbstractAction(languageInfo, "copy") {
            public void actionPerformed(ActionEvent e) {
                interaction.copy();
            }
        };
        pasteAction = new InternationalizedAbstractAction(languageInfo, "paste") {
            public void actionPerformed(ActionEvent e) {
                interaction.paste();
            }
        };
        selectAllAction = new InternationalizedAbstractAction(languageInfo, "select-all") {
            public void actionPerformed(ActionEvent e) {
                interaction.selectAll();
            }
        };
        popupMenu.add(new InternationalizedMenuItem(cutAction, languageInfo, 1));
        popupMenu.add(new InternationalizedMenuItem(copyAction, languageInfo, 1));
        popupMenu.add(new InternationalizedMenuItem(pasteAction, languageInfo, 1));
        popupMenu.add(new InternationalizedMenuItem(selectAllAction, languageInfo, 1));
        // The separator goes after the four items and divides them from whatever the caller adds
        // next.
        if (appendSeparator)
            popupMenu.addSeparator();
    }

    /**
     * Enables the items for the field as it is now: cut and copy need a selection, cut and paste
     * an editable field (and paste text on the clipboard); nothing changes a disabled field.
     */
    public void preShowPopup(Point point) {
        // Before appendToMenu has run there are no actions to enable, so the call does nothing.
        if (cutAction == null)
            return;
        boolean hasSelection = interaction.hasSelection();
        // Example: with text selected in an editable field but the assistant disabled, isEditable
        // is false, so cut is off while copy stays on.
        boolean isEditable = isEnabled && interaction.isEditable();
        cutAction.setEnabled(hasSelection && isEditable);
        copyAction.setEnabled(hasSelection);
        pasteAction.setEnabled(isEditable && clipboardHasText());
        selectAllAction.setEnabled(true);
    }

    private static boolean clipboardHasText() {
        try {
            // The clipboard is asked each time the menu is about to show, because its contents can
            // change between showings.
            return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor);
        } catch (IllegalStateException e) {
            // isDataFlavorAvailable throws IllegalStateException when the clipboard is unavailable
            // at that moment; paste is then simply disabled instead of the popup failing.
            return false;
        }
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
