package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;

/**
 * Pastes what the copy service put on the clipboard: items of a program in the native format.
 */
public class PasteService {
    /** The clipboard flavor of copied items: the bytes of the native format. */
    public static final DataFlavor dataFlavor = new DataFlavor("application/x-logic-builder-items; class=\"[B\"", "Logic builder items");

    private final BufferSerializationService bufferSerializationService;
    private final MergeService mergeService;

    public PasteService(BufferSerializationService bufferSerializationService, MergeService mergeService) {
        this.bufferSerializationService = bufferSerializationService;
        this.mergeService = mergeService;
    }

    /**
     * What reading the pasted items in is told: their errors, and whether one was fatal.
     */
    public interface PasteInteraction extends SerializeErrorInteraction {
        boolean hasFatalErrors();
    }

    /**
     * Reads the copied items from the clipboard and starts merging them into the logic block:
     * the editor returned places them where the user drops them.
     *
     * @return the merge editor, or null when the clipboard holds no copied items or they can't be
     *         read (the errors are told to the paste interaction)
     */
    public MergeEditor paste(final PasteInteraction pasteInteraction, MergeService.MergeInteraction mergeInteraction, ControlProgram destinationControlProgram,
                             LogicBlock destinationLogicBlock, ValueSetIdentifierLord destinationValueSetIdentifierLord, LanguageInfo languageInfo,
                             UndoList undoList, Modifiable modifiable, EditorInteraction editorInteraction, LanguageLocaleCorrelator languageLocaleCorrelator) {
        byte[] copied;
        try {
            copied = (byte[]) ClipboardAssistant.getClipboard().getData(dataFlavor);
        } catch (Exception e) {
            return null;
        }
        return paste(copied, pasteInteraction, mergeInteraction, destinationControlProgram, destinationLogicBlock, destinationValueSetIdentifierLord,
                languageInfo, undoList, modifiable, editorInteraction, languageLocaleCorrelator);
    }

    /**
     * Starts merging items copied before (a favorite, say) into the logic block, as paste does
     * with the clipboard's.
     *
     * @param copied the items in the native format, as the copy service writes them
     * @return the merge editor, or null when the items can't be read
     */
    public MergeEditor paste(byte[] copied, final PasteInteraction pasteInteraction, MergeService.MergeInteraction mergeInteraction,
                             ControlProgram destinationControlProgram, LogicBlock destinationLogicBlock, ValueSetIdentifierLord destinationValueSetIdentifierLord,
                             LanguageInfo languageInfo, UndoList undoList, Modifiable modifiable, EditorInteraction editorInteraction,
                             LanguageLocaleCorrelator languageLocaleCorrelator) {
        NativeSerializer nativeSerializer = bufferSerializationService.getSerializerForClass(NativeSerializer.class);
        ControlProgram copiedItems = nativeSerializer.serializeInFromBuffer(copied, "[paste]", false, new NativeSerializer.NativeInSerializerInteraction() {
            public void showEiwImportWarning() {
            }

            public LanguageInfo getLanguageInfo() {
                return pasteInteraction.getLanguageInfo();
            }

            public void reportSerializationError(ErrorHolder errorHolder) {
                pasteInteraction.reportSerializationError(errorHolder);
            }

            public void notifySerializationStarted(String informationAboutSerialization) {
                pasteInteraction.notifySerializationStarted(informationAboutSerialization);
            }

            public void notifySerializationComplete(ControlProgram controlProgram) {
                pasteInteraction.notifySerializationComplete(controlProgram);
            }

            public ErrorHolder getErrorHolder(String errorId) {
                return pasteInteraction.getErrorHolder(errorId);
            }
        }, languageLocaleCorrelator, SerializationContext.EndUser);
        if (copiedItems == null || pasteInteraction.hasFatalErrors())
            return null;
        MergeEditor mergeEditor = mergeService.beginMerge(mergeInteraction, copiedItems, destinationControlProgram, copiedItems.getLogicBlock(),
                copiedItems.getValueSetLord(), destinationLogicBlock, destinationValueSetIdentifierLord, undoList, modifiable, editorInteraction, true,
                new CompoundMemento.Description() {
                    public String getDescription(LanguageInfo description) {
                        return "Paste";
                    }
                }, languageInfo);
        // The items are taken up at the page's origin: where they are dropped is how far they
        // move from the places they were copied from.
        mergeEditor.setStartingLocation(new Point(0, 0));
        return mergeEditor;
    }
}
