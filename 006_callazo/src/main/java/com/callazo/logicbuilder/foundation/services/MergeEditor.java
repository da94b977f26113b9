/*
 * Carries out the final step of merging one control program's logic into another, as a specialised
 * MoveEditor. The constructor stores both programs, their value-set identifier lords and their
 * edit-order containers. It then checks the drop point and notes whether the source list is a lone
 * label. endEdit merges internationalised resources, reference names and meta microblocks, then
 * value sets. Only if the value-set step returns true does it merge the librarian, add the moved
 * items to the destination and run the post-merge order steps. Ending or cancelling always tells
 * the merge dialog and the editor interaction that editing is over.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.util.List;

public class MergeEditor extends MoveEditor {
    
    private ControlProgram sourceControlProgram;
    private ControlProgram destinationControlProgram;
    private ValueSetIdentifierLord sourceValueSetIdentifierLord;
    private ValueSetIdentifierLord destinationValueSetIdentifierLord;
    private MergeService.MergeInteraction mergeInteraction;
    private MergeService mergeService;
    private AddService addService;
    private EditOrderContainer sourceEditOrderContainer;
    private EditOrderContainer destinationEditOrderContainer;
    private LanguageInfo applicationLanguageInfo;
    private Label singleLabel;

    public MergeEditor(ControlProgram sourceControlProgram, 
            ControlProgram destinationControlProgram, MergeService.MergeInteraction mergeInteraction,
            MergeService mergeService,
            AddService addService,
            MoveService moveService,
            LogicList destinationList, ValueSetIdentifierLord destinationValueSetIdentifierLord,
            UndoList undoList,
            LogicList sourceList, ValueSetIdentifierLord sourceValueSetIdentifierLord,
            EditorInteraction interaction, Modifiable modifiable,
            EditOrderContainer sourceEditOrderContainer,
            EditOrderContainer destinationEditOrderContainer,
            LanguageInfo applicationLanguageInfo
            ) {
        super(moveService, destinationList,undoList,sourceList,interaction,modifiable);
        
        this.destinationControlProgram = destinationControlProgram;
        this.sourceControlProgram = sourceControlProgram;
        this.destinationValueSetIdentifierLord = destinationValueSetIdentifierLord;
        this.sourceValueSetIdentifierLord = sourceValueSetIdentifierLord;
        this.mergeInteraction = mergeInteraction;
        this.mergeService = mergeService;
        this.addService = addService;
        this.sourceEditOrderContainer = sourceEditOrderContainer;
        this.destinationEditOrderContainer = destinationEditOrderContainer;
        this.applicationLanguageInfo = applicationLanguageInfo;
        
        // Runs after every field is set but before singleLabel is assigned.
        testForLegalDropPoint();
        
        //In the case where there is only one label and nothing else, it 
        //is acceptable to attach it to a link.
        singleLabel = getLabelIfNothingElseExists(sourceList);
    }

    /**
     * Returns the label only when the list holds exactly one item and that item is its only label.
     * One label alone gives the label. One microblock alone gives null because the list has no
     * labels. One label plus anything else gives null because the size is then 2.
     */
    private Label getLabelIfNothingElseExists(LogicList moveList) {
        if (moveList.size() != 1) {
            return null;
        }
        if(moveList.getLabels().size() == 1) {
            return moveList.getLabels().get(0);
        }
        return null;
    }

    /**
     * Snapping to the grid is turned off when the moved list contains no logic items.
     */
    protected boolean initializeSnapToGrid() {
        return !moveList.containsNoLogicItems();
    }
    
    protected void endEdit() {
        try{

            //We will use this to indicate incompatibilities to the user.
            MergeInternationalizedResourcesEditor mergeInternationalizedResourcesEditor 
                = mergeService.mergeInternationalizationResources(sourceControlProgram,destinationControlProgram);
            
            //We have to mark this not initialized. otherwise, we will try to update
            //some name references but the move list isn't correctly positioned in the program.
            //we want to get the connections right first.
            hasInitialized = false;
    
            // Reference names in the moved items are reconciled against the destination list
            // first. Then the two programs' meta microblocks are reconciled, and after that the
            // snvt meta microblocks.
            mergeService.mergeReferenceNames(mergeInteraction,moveList, destinationList);
            mergeService.mergeReferenceNames(sourceControlProgram.getLogicBlock().getProgramMetaMicroblocks(), 
                    destinationControlProgram.getLogicBlock().getProgramMetaMicroblocks());
            mergeService.mergeSnvtMetaMicroblocks(sourceControlProgram,destinationControlProgram);
            
            // Groups the undoable merge steps under one entry with the fixed description "Merge".
            // The value-set merge is handed this memento as it runs.
            CompoundMemento compoundMemento = new CompoundMemento(undoList,new CompoundMemento.Description() {
                public String getDescription(LanguageInfo languageInfo) {
                    return "Merge";
                }
            });

            //We make any changes to the VSIDs as late as possible.  If we do that,
            //initial steps in this "transaction" won't have to be undone.
            if(mergeService.mergeValueSetsIdentiers(moveList, sourceValueSetIdentifierLord, 
                    destinationValueSetIdentifierLord, 
                    mergeInteraction, 
                    modifiable,
                    applicationLanguageInfo,
                    compoundMemento)) {
                // Reached only when mergeValueSetsIdentiers returns true. When it returns false,
                // the calls above have already run, but the librarian is not merged, nothing is
                // added to the destination and completeMerge is never called.
                sourceControlProgram.getLibrarian().mergeInto(destinationControlProgram.getLibrarian());
                
                // Connections in the moved list are removed after the librarian merge and before
                // the items are added to the destination.
                ConnectionAssistant.removeConnections(moveList);
                // Graphic properties are merged first, and the merged list is passed to add
                // together with both programs' meta microblocks.
                List<GraphicPropertyService.GraphicProperty> mergedProperties = MergeService.mergeGraphicProperties(moveList,sourceControlProgram.getGraphicInfo(),destinationControlProgram.getGraphicInfo());
                addService.add(undoList, destinationList, moveList, modifiable, true, destinationEditOrderContainer, destinationControlProgram,true, destinationControlProgram.getResourceDirector(), destinationControlProgram.getGraphicInfo(), mergedProperties, 
                        sourceControlProgram.getLogicBlock().getProgramMetaMicroblocks(), destinationControlProgram.getLogicBlock().getProgramMetaMicroblocks());
                
                // Edit order and the post-merge menu order are fixed only after the items are in
                // the destination.
                mergeService.postMergeEditOrder(sourceEditOrderContainer, destinationEditOrderContainer);
                mergeService.postMergeRnetMenuOrder(sourceControlProgram, destinationControlProgram);
                
                //This must be done last.
                mergeInternationalizedResourcesEditor.completeMerge(applicationLanguageInfo);
            }
        }
        finally {
            // Runs after success, after failure and after a refused value-set merge alike. A
            // failure then goes on to the caller.
            mergeInteraction.mergeComplete();     //This is how the dialog knows to close
            interaction.editingStopped(null);
        }
    }


    /**
     * Closes the merge without merging anything. It clears hasInitialized and signals the dialog
     * and the interaction, as the finally block of endEdit does.
     */
    public void cancelEditing() {
        hasInitialized = false;
        mergeInteraction.mergeComplete();     //This is how the dialog knows to close
        interaction.editingStopped(null);
    }
    

    /**
     * Returns the moved list, meaning the items being merged rather than the destination.
     */
    public LogicList getMergeSourceLogicList() {
        return moveList;
    }
    
    public EditorInteraction getInteraction() {
        return interaction;
    }
    
    /**
     * Does nothing unless the constructor found a lone label. Otherwise it sets that label's input
     * flag and requests a repaint, passing a null region.
     */
    public void setInputWhenSingleLabelOnly(boolean isInput) {
        if(singleLabel == null) return;
        singleLabel.setInput(isInput);
        interaction.needsRepainting(null);
    }
}
