/*
 * Shows the results of a link search in a modeless dialog and lets the user pick one to show on
 * the logic page. Each pick is passed to a SelectionHighlighter for the searched logic block, and
 * the canvas is scrolled to the result, but only while the searched program is still the one the
 * ControlProgramViewInfoLord shows. SelectionServiceHighlighter is a highlighter that shows the
 * result by making it the selection. Each call of show builds a fresh dialog and replaces the
 * dialog field.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.services.LinkService;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists what a search of a link found (its sources, the usages of a label, its connections); the
 * one the user picks is shown on the logic page.
 */
public class LinkResultsDialog {
    /**
     * Shows a result on the logic page.
     */
    public interface SelectionHighlighter {
        /**
         * Called with the logic block that was searched and the result the user picked.
         */
        void highlight(LogicBlock logicBlock, LinkService.Result result);
    }

    /**
     * Shows a result by making it the selection.
     */
    public static class SelectionServiceHighlighter implements SelectionHighlighter {
        private final SelectionService selectionService;

        public SelectionServiceHighlighter(SelectionService selectionService) {
            this.selectionService = selectionService;
        }

        /**
         * Hands the result's selectable to the selection service with the logic block's logic list
         * and selection lord, and passes itself as the last argument.
         */
        public void highlight(LogicBlock logicBlock, LinkService.Result result) {
            selectionService.selectObject(result.getSelectable(), logicBlock.getLogicList(), logicBlock.getSelectionLord(), null, this);
        }
    }

    private final JFrame parent;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final ControlProgramUI controlProgramUI;
    private final SelectionHighlighter selectionHighlighter;
    private final LanguageInfo applicationLanguageInfo;
    /**
     * The dialog of the latest show; every call of show replaces it.
     */
    private JDialog dialog;

    public LinkResultsDialog(JFrame parent, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramUI controlProgramUI,
                             SelectionHighlighter selectionHighlighter, LanguageInfo applicationLanguageInfo) {
        this.parent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramUI = controlProgramUI;
        this.selectionHighlighter = selectionHighlighter;
        this.applicationLanguageInfo = applicationLanguageInfo;
    }

    /**
     * Shows the results (described in the program's language) in a dialog over the window.
     * @param initial       the result's highlightable to show first
     * @param selectInitial true to show that one on the page at once
     */
    public void show(ControlProgram controlProgram, final LogicBlock logicBlock, Highlightable initial, final List<LinkService.Result> results,
                     String titleKey, ValueSetIdentifier valueSetIdentifier, LanguageInfo languageInfo, boolean selectInitial) {
        dialog = new JDialog(parent, applicationLanguageInfo.getText(titleKey), Dialog.ModalityType.MODELESS);
        // The Close button uses this local copy, not the field, so it still closes its own dialog
        // after a later show has replaced the field.
        final JDialog shownDialog = dialog;
        // Descriptions are added in the order of results, so a row's index is also the result's
        // index in results; the value set decides how each is described.
        DefaultListModel<String> descriptions = new DefaultListModel<String>();
        for (LinkService.Result result : results)
            descriptions.addElement(result.getShortDescription(valueSetIdentifier));
        final JList<String> list = new JList<String>(descriptions);
        list.setName("results");
        // With single selection, getSelectedIndex names the one result to show.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> {
            // Events fired while the selection is still adjusting are skipped, and -1 (no row
            // selected) is ignored, so each settled pick is shown once.
            int index = list.getSelectedIndex();
            // only while the program searched is still the one shown
            if (!e.getValueIsAdjusting() && index >= 0 && controlProgramViewInfoLord.getCurrentControlProgram() == controlProgram) {
                selectionHighlighter.highlight(logicBlock, results.get(index));
                // Scrolls the canvas until the result's bounds are in view, then repaints so the
                // highlight appears.
                controlProgramUI.getLogicBlockCanvas().scrollRectToVisible(results.get(index).getSelectable().getBounds());
                controlProgramUI.repaint();
            }
        });
        JButton close = new JButton(applicationLanguageInfo.getText("close"));
        close.addActionListener(e -> shownDialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        JPanel content = new JPanel(new BorderLayout(4, 4));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JScrollPane(list), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.setSize(360, 240);
        dialog.setLocationRelativeTo(parent);
        // The dialog is modeless, so setVisible returns at once and the selection below runs with
        // the dialog already showing.
        dialog.setVisible(true);
        if (selectInitial) {
            List<Highlightable> highlightables = new ArrayList<Highlightable>();
            for (LinkService.Result result : results)
                highlightables.add(result.getHighlightable());
            // Finds initial among the results' highlightables; if it is not there, indexOf gives
            // -1 and the first row is used. For example, if initial belongs to the third result,
            // row 2 is selected. Selecting the row fires the listener above, so the result is
            // shown as if the user had picked it.
            int index = highlightables.indexOf(initial);
            list.setSelectedIndex(index < 0 ? 0 : index);
        }
    }
}
