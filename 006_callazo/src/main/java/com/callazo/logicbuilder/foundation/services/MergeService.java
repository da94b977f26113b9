package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges the items of one program (another program's logic, or what was pasted) into a program:
 * the merge editor places them, and this service makes them fit: reference names, value sets,
 * translations, graphic properties, meta microblocks and the edit and network menu orders.
 */
public class MergeService {
    private final ServiceDirector serviceDirector;
    private final AddService addService;
    private final MoveService moveService;

    public MergeService(ServiceDirector serviceDirector, AddService addService, MoveService moveService) {
        this.serviceDirector = serviceDirector;
        this.addService = addService;
        this.moveService = moveService;
    }

    /**
     * What a merge tells and asks of the user.
     */
    public interface MergeInteraction {
        /** Told when a merge begins. */
        void mergeStarted();

        /** Told when a merge is over, done or cancelled. */
        void mergeComplete();

        /** Told of a merged microblock whose reference name the program has already (it is renamed). */
        void conflictingReferenceNameFound(Microblock microblock, LogicList microblockLogicList);

        /**
         * Asks whether the merged items' value sets that the program lacks may be made in it.
         *
         * @return false to give up the merge
         */
        boolean promptToEnableValueSets(ValueSetIdentifierLord destinationValueSetIdentifierLord, List<MergingValueSetIdentifier> newValueSetIdentifiers);
    }

    /**
     * A value set of the merged items that the program lacks: the program gets one of its name.
     */
    public static class MergingValueSetIdentifier {
        private final ValueSetIdentifier sourceValueSetIdentifier;

        public MergingValueSetIdentifier(ValueSetIdentifier sourceValueSetIdentifier) {
            this.sourceValueSetIdentifier = sourceValueSetIdentifier;
        }

        public ValueSetIdentifier getSourceValueSetIdentifier() {
            return sourceValueSetIdentifier;
        }

        public String toString() {
            return sourceValueSetIdentifier.getName();
        }
    }

    /**
     * Starts merging the source program's page into the destination's page: the editor returned
     * places the items where the user drops them, and merges them then.
     *
     * The merge editor records the merge as one change of its own ("Merge") and always has the
     * merged program validated again, so the caller's requiresValidation and description are not
     * needed for it.
     */
    public MergeEditor beginMerge(MergeInteraction mergeInteraction, ControlProgram sourceControlProgram, ControlProgram destinationControlProgram,
                                  LogicBlock sourceLogicBlock, ValueSetIdentifierLord sourceValueSetIdentifierLord,
                                  LogicBlock destinationLogicBlock, ValueSetIdentifierLord destinationValueSetIdentifierLord,
                                  UndoList undoList, Modifiable modifiable, EditorInteraction editorInteraction, boolean requiresValidation,
                                  CompoundMemento.Description description, LanguageInfo languageInfo) {
        mergeInteraction.mergeStarted();
        return new MergeEditor(sourceControlProgram, destinationControlProgram, mergeInteraction, this, addService, moveService,
                destinationLogicBlock.getLogicList(), destinationValueSetIdentifierLord, undoList, sourceLogicBlock.getLogicList(),
                sourceValueSetIdentifierLord, editorInteraction, modifiable, sourceLogicBlock, destinationLogicBlock, languageInfo);
    }

    /** Plans the merge of the source's translation files into the destination's. */
    public MergeInternationalizedResourcesEditor mergeInternationalizationResources(ControlProgram sourceControlProgram, ControlProgram destinationControlProgram) {
        return new MergeInternationalizedResourcesEditor(sourceControlProgram, destinationControlProgram, serviceDirector);
    }

    /**
     * Renames each merged microblock whose reference name (in any case) a microblock of the
     * destination has, telling the interaction of it; a merged wire whose name a wire of the
     * destination has gets a number after its name.
     */
    public void mergeReferenceNames(MergeInteraction mergeInteraction, LogicList moveList, LogicList destinationList) {
        List<Microblock> taken = new ArrayList<Microblock>(destinationList.getMicroblocksAsFlatList());
        for (Microblock microblock : moveList.getMicroblocks()) {
            if (AddService.isReferenceNameInList(microblock.getReferenceName(), taken)) {
                mergeInteraction.conflictingReferenceNameFound(microblock, moveList);
                AddService.generateUniqueReferenceName(microblock, taken);
            }
            taken.add(microblock);
        }
        List<Wire> takenWires = new ArrayList<Wire>(destinationList.getWires());
        for (Wire wire : moveList.getWires()) {
            AddService.generateNonStandardUniqueReferenceName(wire, takenWires);
            takenWires.add(wire);
        }
    }

    /** Renames each of the source's meta microblocks whose reference name the destination's have. */
    public void mergeReferenceNames(ControlProgramMetaMicroblocks sourceMetaMicroblocks, ControlProgramMetaMicroblocks destinationMetaMicroblocks) {
        List<MetaMicroblockInstance> taken = destinationMetaMicroblocks.getFlatList();
        for (MetaMicroblockInstance metaMicroblock : sourceMetaMicroblocks.getFlatList()) {
            if (AddService.isReferenceNameInList(metaMicroblock.getReferenceName(), taken))
                AddService.generateNonStandardUniqueReferenceName(metaMicroblock, taken);
            taken.add(metaMicroblock);
        }
    }

    /**
     * The network variable (LON element) meta microblocks of the source's merged microblocks join
     * the destination program's meta microblocks.
     */
    public void mergeSnvtMetaMicroblocks(ControlProgram sourceControlProgram, ControlProgram destinationControlProgram) {
        ControlProgramMetaMicroblocks destination = destinationControlProgram.getLogicBlock().getProgramMetaMicroblocks();
        for (Microblock microblock : sourceControlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList()) {
            for (MetaMicroblockInstance metaMicroblock : microblock.getMetaMicroblocks()) {
                if (metaMicroblock.getMetaContextID() == MetaContextID.LON_ELEMENT)
                    destination.add(metaMicroblock);
            }
        }
    }

    /**
     * The merged microblocks keep their values in the destination's value sets of the same name
     * (the default one in the default one). Value sets the destination lacks are made, if the
     * interaction allows, as one change of the compound memento.
     *
     * @return false when the interaction refused to make them: nothing is merged then
     */
    public boolean mergeValueSetsIdentiers(LogicList moveList, ValueSetIdentifierLord sourceValueSetIdentifierLord,
                                           final ValueSetIdentifierLord destinationValueSetIdentifierLord, MergeInteraction mergeInteraction,
                                           final Modifiable modifiable, LanguageInfo applicationLanguageInfo, CompoundMemento compoundMemento) {
        List<MergingValueSetIdentifier> missing = new ArrayList<MergingValueSetIdentifier>();
        for (ValueSetIdentifier source : sourceValueSetIdentifierLord.getValueSetIdentifiers()) {
            if (source != sourceValueSetIdentifierLord.getDefaultValueSetIdentifier() && find(destinationValueSetIdentifierLord, source.getName()) == null)
                missing.add(new MergingValueSetIdentifier(source));
        }
        if (!missing.isEmpty()) {
            if (!mergeInteraction.promptToEnableValueSets(destinationValueSetIdentifierLord, missing))
                return false;
            final List<ValueSetIdentifier> made = new ArrayList<ValueSetIdentifier>();
            for (MergingValueSetIdentifier merging : missing) {
                ValueSetIdentifier source = merging.getSourceValueSetIdentifier();
                made.add(destinationValueSetIdentifierLord.createValueSet(source.getName(), false, modifiable, source.getLocale(), source.isMetric()));
            }
            compoundMemento.add(new Memento() {
                public void restore(UndoList undoList, Modifiable restoredModifiable) {
                    for (ValueSetIdentifier valueSet : made)
                        destinationValueSetIdentifierLord.remove(valueSet, restoredModifiable);
                }

                public String getDescription(LanguageInfo languageInfo) {
                    return "Merge value sets";
                }
            });
        }
        for (Microblock microblock : moveList.getMicroblocksAsFlatList()) {
            if (!(microblock instanceof MicroblockInstance))
                continue;
            for (ValueSetIdentifier source : sourceValueSetIdentifierLord.getValueSetIdentifiers()) {
                ValueSetIdentifier destination = source == sourceValueSetIdentifierLord.getDefaultValueSetIdentifier()
                        ? destinationValueSetIdentifierLord.getDefaultValueSetIdentifier() : find(destinationValueSetIdentifierLord, source.getName());
                ((MicroblockInstance) microblock).swapValueSetIdentifierInstances(source, destination);
            }
        }
        return true;
    }

    private static ValueSetIdentifier find(ValueSetIdentifierLord valueSetIdentifierLord, String name) {
        for (ValueSetIdentifier valueSet : valueSetIdentifierLord.getValueSetIdentifiers()) {
            if (valueSet.getName().equals(name))
                return valueSet;
        }
        return null;
    }

    /**
     * @return the source's graphic properties of the merged microblocks that the destination
     *         lacks, to be added with them
     */
    public static List<GraphicPropertyService.GraphicProperty> mergeGraphicProperties(LogicList moveList, GraphicPropertyService.GraphicInfo sourceGraphicInfo,
                                                                                     GraphicPropertyService.GraphicInfo destinationGraphicInfo) {
        List<GraphicPropertyService.GraphicProperty> merged = new ArrayList<GraphicPropertyService.GraphicProperty>();
        List<Microblock> moved = moveList.getMicroblocksAsFlatList();
        for (GraphicPropertyService.GraphicProperty property : sourceGraphicInfo.getGraphicProperties()) {
            if (!moved.contains(property.getMicroblock()))
                continue;
            boolean there = false;
            for (GraphicPropertyService.GraphicProperty existing : destinationGraphicInfo.getGraphicProperties())
                there |= existing.getMicroblock() == property.getMicroblock() && java.util.Objects.equals(existing.getPath(), property.getPath())
                        && java.util.Objects.equals(existing.getViewBuilderControl(), property.getViewBuilderControl());
            if (!there)
                merged.add(property);
        }
        return merged;
    }

    /**
     * The merged microblocks, added at the end of the destination's edit order, take the order
     * they were edited in the source.
     */
    public void postMergeEditOrder(EditOrderContainer sourceEditOrderContainer, EditOrderContainer destinationEditOrderContainer) {
        reorder(sourceEditOrderContainer.getEditOrder(), destinationEditOrderContainer.getEditOrder());
    }

    /** The merged microblocks take their source order in the destination's network menu too. */
    public void postMergeRnetMenuOrder(ControlProgram sourceControlProgram, ControlProgram destinationControlProgram) {
        reorder(sourceControlProgram.getRnetMenuOrder(), destinationControlProgram.getRnetMenuOrder());
    }

    /** Moves the items of the source order found in the destination to its end, in source order. */
    private static void reorder(List<Microblock> sourceOrder, List<Microblock> destinationOrder) {
        List<Microblock> merged = new ArrayList<Microblock>();
        for (Microblock microblock : sourceOrder) {
            if (destinationOrder.remove(microblock))
                merged.add(microblock);
        }
        destinationOrder.addAll(merged);
    }
}
