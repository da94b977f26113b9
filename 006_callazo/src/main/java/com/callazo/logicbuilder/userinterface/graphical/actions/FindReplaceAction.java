/*
 * Opens a find/replace dialog over the logic diagram and connects it to FindReplaceService. The
 * dialog is created once and reused. Each opening gets a new inner interaction object that runs
 * searches on the current logic block, feeds matches into the dialog's list, replaces through the
 * editor returned by the last search and highlights the chosen match on the canvas. The outer
 * lists visibleSelectedHighlightables and allSelectedSearchMatch are shared between selection
 * handling and the canvas decorator that paints them. Replace needs a prior search, and closing
 * detaches the interaction from the view lord and canvas.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.FindReplaceDialog;
import com.callazo.green.common.ui.ScrollUtility;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.search.ReplaceCriteria;
import com.callazo.logicbuilder.foundation.search.SearchCriteria;
import com.callazo.logicbuilder.foundation.search.SearchMatch;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FindReplaceService;
import com.callazo.logicbuilder.foundation.services.SearchEditor;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.ExtraSearchPanel;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

public class FindReplaceAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    /**
     * Colour handed to strongerHighlight for every highlighted match when the decorator paints.
     */
    private static final Color highlightColor = new Color(128, 128, 255);

    private JFrame parent;
    private FindReplaceService findReplaceService;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramUI controlProgramUI;
    private EditorInteraction interaction;
    /**
     * Created lazily on the first trigger and kept for the action's lifetime, together with
     * extraSearchPanel, so later openings reuse the same dialog.
     */
    private FindReplaceDialog<SearchMatch> findReplaceDialog;
    private SelectionService selectionService;
    /**
     * Editor returned by the most recent search. performReplace hands it back to the service, so
     * replacing depends on a search having run first.
     */
    private SearchEditor searchEditor;
    private ExtraSearchPanel extraSearchPanel;
    private InternationalizationLord internationalizationLord;
    /**
     * Objects the decorator paints highlighted: the match itself when it lies directly in the
     * current logic block, otherwise its enclosing multiblock. Every search, replace, selection
     * and close clears this list so stale highlights are not drawn.
     */
    private List<Highlightable> visibleSelectedHighlightables = new ArrayList<Highlightable>();
    /**
     * Holds the match last selected in the results list, so it can be reselected when the searched
     * program becomes active again. It never has more than one entry, because resultsSelected
     * clears the list before adding.
     */
    private List<SearchMatch> allSelectedSearchMatch = new ArrayList<SearchMatch>();
    private HTMLViewer htmlViewer;

    public FindReplaceAction(JFrame parent, HTMLViewer htmlViewer, ServiceDirector serviceDirector, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramUI controlProgramUI, EditorInteraction interaction, InternationalizationLord internationalizationLord)
    {
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "Find_menu-item", "find.png",
                "find-mnemonic", null, "find-accelerator");
        this.htmlViewer = htmlViewer;
        // Both services are looked up once here and kept for the action's lifetime.
        this.findReplaceService = serviceDirector.getService(FindReplaceService.class);
        this.selectionService = serviceDirector.getService(SelectionService.class);
        this.parent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramUI = controlProgramUI;
        this.interaction = interaction;
        this.internationalizationLord = internationalizationLord;
    }

    public void actionPerformed(ActionEvent e) {
        // Building the dialog, the extra options panel and their language observers only on the
        // first trigger means they are registered once, however often the action fires.
        if (findReplaceDialog == null) {
            findReplaceDialog = new FindReplaceDialog<SearchMatch>(parent, false, false, true, false, internationalizationLord.getCurrentApplicationLanguageInfo(), FindReplaceAction.class);
            extraSearchPanel = new ExtraSearchPanel(internationalizationLord.getCurrentApplicationLanguageInfo());
            findReplaceDialog.setExtraFindPanel(extraSearchPanel.getPanel());
            internationalizationLord.addInternationalizationObserver(findReplaceDialog, true);
            internationalizationLord.addInternationalizationObserver(extraSearchPanel, true);
        }

        // The new interaction registers itself as program observer and canvas decorator in its
        // constructor. Old highlights are cleared before the dialog shows.
        MyFindReplaceDialogInteraction interaction = new MyFindReplaceDialogInteraction();
        visibleSelectedHighlightables.clear();
        findReplaceDialog.show(interaction);
    }

    /**
     * Handles dialog callbacks (search, replace, selection, close, help), search-service callbacks
     * (each match and completion), active-program changes and canvas paint calls. It reports
     * design time as always true.
     */
    private class MyFindReplaceDialogInteraction implements FindReplaceDialog.FindReplaceDialogInteraction<SearchMatch>, FindReplaceService.SearchInteraction, DesignTimeEnabled, ActiveControlProgramObserver, LogicBlockCanvas.Decorator {
        private ControlProgram searchedControlProgram;
        private LogicBlock searchedLogicBlock;
        private ValueSetIdentifier currentValueSetIdentifier;

        public MyFindReplaceDialogInteraction() {
            // These registrations last for one dialog session; closed() removes both.
            controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
            controlProgramUI.getLogicBlockCanvas().addPostDecorator(this);
        }

        public void startedSearch() {
        }

        public void performSearch(String searchedForText, boolean caseSensitive, boolean matchWholeText) {
            visibleSelectedHighlightables.clear();
            // The value set, program and logic block are captured at search time, so later
            // replaces, match descriptions and selections refer to what was searched even if the
            // view changes. With no open program the search stops here, and searchEditor keeps its
            // previous value.
            currentValueSetIdentifier = controlProgramViewInfoLord.getCurrentValueSetIdentifier();
            searchedControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
            if (searchedControlProgram == null) {
                return;
            }
            searchedLogicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
            // The microblock, label, text-figure and inside-multiblock options are read from the
            // extra panel at the time of each search.
            SearchCriteria searchCriteria = new SearchCriteria(searchedForText, caseSensitive, extraSearchPanel.searchMicroblocks(), extraSearchPanel.searchLabels(), extraSearchPanel.searchTextFigures(), extraSearchPanel.searchInsideMultiblocks());

            // Here `interaction` is the outer action's EditorInteraction field, not the dialog
            // interaction. This object itself is also passed in.
            DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(interaction, searchedControlProgram, searchedControlProgram, this, controlProgramViewInfoLord.getControlProgramPropertyValidation(searchedControlProgram));
            // The service reports each match back through foundAMatch and signals the end through
            // searchComplete on this object. It is given the program's undo lord.
            searchEditor = findReplaceService.search(searchedLogicBlock, searchCriteria, this, searchedControlProgram.getUndoLord(), displayedFieldEditorInfo, currentValueSetIdentifier);
        }

        public List performReplace(List replaceWhichObjects, String searchedForText, String replaceWithText, boolean caseSensitive)
        {
            visibleSelectedHighlightables.clear();
            // The dialog passes back the chosen SearchMatch objects, and these are converted to
            // displayed fields before replacing. The failure messages from the service go straight
            // back to the dialog.
            List displayedFields = SearchCriteria.convertSearchMatchesToDisplayedFields(replaceWhichObjects);
            ReplaceCriteria replaceCriteria = new ReplaceCriteria(replaceWithText);
            List failureMessages = findReplaceService.replace(searchEditor, displayedFields, replaceCriteria, searchedControlProgram);
            return failureMessages;
        }

        public void resultsSelected(SearchMatch foundObject) {
            visibleSelectedHighlightables.clear();
            allSelectedSearchMatch.clear();
            allSelectedSearchMatch.add(foundObject);

            // If the match is in the block on screen, the matched object itself is highlighted and
            // scrolled to. If it sits deeper inside a multiblock, the heritage stack gives the
            // multiblock that appears in the current block, and that one is highlighted instead.
            // If there is none, nothing is highlighted, but the repaint still clears the old
            // highlight.
            LogicBlock logicBlockWithFoundItem = foundObject.getMultiblockHeritageStack().getCurrentLogicBlock();
            if (controlProgramViewInfoLord.getCurrentLogicBlock() == logicBlockWithFoundItem) {
                // The matched definitionable must implement both Highlightable and Boundable for
                // these casts to succeed.
                Highlightable highlightable = (Highlightable) foundObject.getDefinitionable();
                visibleSelectedHighlightables.add(highlightable);
                Boundable boundable = (Boundable) foundObject.getDefinitionable();
                scrollToBoundable(boundable);
            } else {
                // the match is inside a multiblock shown in the current logic block; highlight that multiblock
                Multiblock multiblockInLogicBlock = foundObject.getMultiblockHeritageStack().getMultiblockInLogicBlock(controlProgramViewInfoLord.getCurrentLogicBlock());
                if (multiblockInLogicBlock != null) {
                    visibleSelectedHighlightables.add(multiblockInLogicBlock);
                    scrollToBoundable(multiblockInLogicBlock);
                }
            }

            controlProgramUI.repaint();
        }

        private void scrollToBoundable(Boundable boundable) {
            // Selection uses the searched block's logic list and selection lord. The canvas then
            // centres the object's bounds, taking the dialog's screen bounds into account and
            // preferring a position above or below it.
            selectionService.selectObject(boundable, searchedLogicBlock.getLogicList(), searchedLogicBlock.getSelectionLord(), null, this);
            Rectangle scrollToRect = boundable.getBounds();
            controlProgramUI.getLogicBlockCanvas().scrollToCenterRectangle(scrollToRect, findReplaceDialog.getScreenBounds(), ScrollUtility.PREFER_ABOVE_OR_BELOW_METHOD);
        }

        /**
         * A double-click behaves exactly like a single selection.
         */
        public void resultsDoubleClicked(SearchMatch foundObject) {
            resultsSelected(foundObject);
        }

        /**
         * Clears the per-session state and undoes the constructor's registrations, so a closed
         * interaction no longer reacts to program changes or paints.
         */
        public void closed() {
            searchedControlProgram = null;
            searchedLogicBlock = null;
            allSelectedSearchMatch.clear();
            visibleSelectedHighlightables.clear();
            extraSearchPanel.closing();
            controlProgramViewInfoLord.removeActiveControlProgramObserver(this);
            controlProgramUI.getLogicBlockCanvas().removePostDecorator(this);
        }

        public void foundAMatch(SearchMatch searchMatch) {
            // The first match of a search is selected as it is added, because the list is still
            // empty at that point; later matches are only appended.
            boolean selectAfterAdding = (findReplaceDialog.getFoundItemCount() == 0);
            StringBuilder builder = new StringBuilder().append(searchMatch.getDefinitionable().getShortDescription(currentValueSetIdentifier));
            builder.append(". Value: '").append(searchMatch.getDisplayedField().getValue()).append("'");
            // An ancestry longer than one means the match lies inside a custom microblock, so that
            // microblock's path is added to the description.
            if (searchMatch.getMultiblockHeritageStack().getAncestry().size() > 1) {
                String path = searchMatch.getMultiblockHeritageStack().generatePath(false);
                builder.append(" (Inside Custom Microblock ").append(path).append(")");
            }
            findReplaceDialog.foundAMatch(searchMatch, builder.toString(), selectAfterAdding);
        }

        public void searchComplete() {
            findReplaceDialog.searchComplete();
        }

        public boolean isDesignTime() {
            return true;
        }

        public void controlProgramActivated(ControlProgramViewInfo activeControlProgram) {
            // The dialog closes when no program is active or when a different program becomes
            // active. When the searched program becomes active again, the saved match is
            // reselected to restore its highlight and scroll position.
            if (activeControlProgram == null) {
                findReplaceDialog.closeOrCancel();
                return;
            }
            if (searchedControlProgram == activeControlProgram.getControlProgram()) {
                // reselect the previously selected matches
                List<SearchMatch> copyOfAllSelectedSearchMatch = new ArrayList<SearchMatch>(allSelectedSearchMatch);
                while (!copyOfAllSelectedSearchMatch.isEmpty()) {
                    SearchMatch searchMatch = copyOfAllSelectedSearchMatch.remove(0);
                    resultsSelected(searchMatch);
                }
            } else {
                findReplaceDialog.closeOrCancel();
            }
        }

        public void availableControlProgramsChanged() {

            // Closes the dialog once the searched program is no longer among the available
            // programs.
            if (!controlProgramViewInfoLord.hasControlProgram(searchedControlProgram)) {
                findReplaceDialog.closeOrCancel();
            }
        }

        public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo, ValueSetIdentifier foundLabelIdentifier) {
            // Called after the canvas draws, as a post decorator. It draws every listed
            // highlightable in highlightColor at the current zoom factor.
            for (Highlightable highlightable : visibleSelectedHighlightables) {
                highlightable.strongerHighlight(graphics, zoomFactor, highlightColor, foundLabelIdentifier);
            }
        }

        public void displayHelp(Window parent) {
            // Help opens the "edit_find" page in the HTML viewer, owned by the window the dialog
            // passes in.
            htmlViewer.displayPageUnderPrefixAddress("edit_find", parent);
        }

    }
}
