/*
 * Runs one whole search in its constructor: the interaction is told the search started, the logic
 * block is walked depth first, each match is handed over as found, and then the interaction is
 * told it is complete. A heritage stack follows the path of multiblocks stepped into, and each
 * match carries it. The field editors made during the walk all record into one compound memento,
 * which the editor keeps for a later replace.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.MicroblockReferenceNameDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.search.SearchCriteria;
import com.callazo.logicbuilder.foundation.search.SearchMatch;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * One search of a logic block: the microblocks whose reference names hold the text searched for
 * are handed to the interaction as they are found (inside multiblocks too, when asked). The
 * fields found record their changes in one compound change, so a replace is undone at once.
 */
public class SearchEditor {
    private final ServiceDirector serviceDirector;
    private final FindReplaceService.SearchInteraction searchInteraction;
    private final SearchCriteria searchCriteria;
    private final DisplayedFieldEditorInfo displayedFieldEditorInfo;
    private final ValueSetIdentifier valueSetIdentifier;
    private final CompoundMemento compoundMemento;

    public SearchEditor(ServiceDirector serviceDirector, FindReplaceService.SearchInteraction searchInteraction, LogicBlock logicBlock,
                        SearchCriteria searchCriteria, DisplayedFieldEditorInfo displayedFieldEditorInfo, UndoList undoList,
                        ValueSetIdentifier valueSetIdentifier) {
        this.serviceDirector = serviceDirector;
        this.searchInteraction = searchInteraction;
        this.searchCriteria = searchCriteria;
        this.displayedFieldEditorInfo = displayedFieldEditorInfo;
        this.valueSetIdentifier = valueSetIdentifier;
        // Made before the walk starts, since every field editor built during it is given this
        // memento to record its changes into.
        this.compoundMemento = new CompoundMemento(undoList);
        searchInteraction.startedSearch();
        // The walk is finished before the constructor returns, so a caller has every match by the
        // time it holds the editor.
        search(new MultiblockHeritageStack(logicBlock), logicBlock);
        searchInteraction.searchComplete();
    }

    private void search(MultiblockHeritageStack heritage, LogicBlock logicBlock) {
        for (Microblock microblock : logicBlock.getLogicList().getMicroblocks()) {
            if (searchCriteria.searchMicroblocks()) {
                // One editor per microblock, built on the list the microblock sits in; its
                // definition must yield a MicroblockDisplayedFieldEditor or the cast throws.
                MicroblockDisplayedFieldEditor editor = (MicroblockDisplayedFieldEditor) microblock.getMicroblockDefinition().createDisplayedFieldEditor(
                        displayedFieldEditorInfo, logicBlock.getLogicList(), microblock, compoundMemento, serviceDirector, valueSetIdentifier);
                DisplayedField referenceName = new MicroblockReferenceNameDisplayedField(editor, null);
                if (searchCriteria.isTextuallyAMatch(referenceName))
                    searchInteraction.foundAMatch(new SearchMatch(microblock, referenceName, heritage));
            }
            // A multiblock is checked itself first and its inside after, so its own match comes
            // before those within it; with microblock searching off but inside searching on, every
            // level is still walked and nothing is found.
            if (microblock.isMultiblock() && searchCriteria.searchInsideMultiblocks()) {
                // Stepped into before the recursive call and out after it, so at each level the
                // stack names exactly the multiblocks above the list being searched; the recursion
                // goes as deep as multiblocks are nested.
                heritage.stepIntoMultiblock((Multiblock) microblock);
                search(heritage, ((Multiblock) microblock).getLogicBlock());
                heritage.stepOutOfMultiblock();
            }
        }
    }

    public SearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public CompoundMemento getCompoundMemento() {
        return compoundMemento;
    }
}
