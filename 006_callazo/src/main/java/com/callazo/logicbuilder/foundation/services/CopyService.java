/*
 * Copies a set of logic items to the system clipboard in native format. copy builds a new
 * LogicListInstance from the given items, has the restriction strategy strip disallowed
 * microblocks from it, and gives up if nothing is left. Otherwise the NativeSerializer from the
 * buffer service writes that list into a byte buffer. CopySerializationInteraction supplies the
 * parent block, the filtered items and the program's value sets to it, and forwards errors to the
 * caller's SerializeErrorInteraction. A non-null buffer is put on the clipboard under
 * PasteService's data flavor, which ties this format to the paste side.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.services.utils.MicroblockRestrictionStrategy;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

public class CopyService
{
    private BufferSerializationService bufferSerializationService;
    private MicroblockRestrictionStrategy restrictionStrategy;

    public CopyService(BufferSerializationService bufferSerializationService, MicroblockRestrictionStrategy restrictionStrategy)
    {
        this.bufferSerializationService = bufferSerializationService;
        this.restrictionStrategy = restrictionStrategy;
    }

    /**
     * Returns true only when data reached the clipboard. It returns false when every item was
     * restricted or when serialization produced no buffer.
     */
    public boolean copy(ControlProgram controlProgram, LogicBlock itemsToCopyParent, LogicList itemsToCopy, LanguageInfo languageInfo, SerializeErrorInteraction serializeErrorInteraction, LanguageLocaleCorrelator correlator)
    {
        // Restricted microblocks are removed from this new list rather than directly from
        // itemsToCopy.
        LogicListInstance copyOfItemsToCopy = new LogicListInstance(itemsToCopy);
        restrictionStrategy.removeRestrictedMicroblocks(copyOfItemsToCopy, controlProgram);
        if (copyOfItemsToCopy.isEmpty())
        {
            return false;
        }

        NativeSerializer nativeSerializer = bufferSerializationService.getSerializerForClass(NativeSerializer.class);
        byte[] buffer = nativeSerializer.serializeOut("[copy]", controlProgram, new CopySerializationInteraction(controlProgram, itemsToCopyParent, copyOfItemsToCopy, languageInfo, serializeErrorInteraction), correlator);
        // A null buffer means writing failed; any errors have already gone to the caller through
        // the interaction, so this only reports false.
        if (buffer == null)
        {
            return false;
        }

        ClipboardAssistant.setClipboard(buffer, PasteService.dataFlavor);
        return true;
    }

    /**
     * Hands the serializer the copied items and their parent block, while errors, error lookups
     * and completion go straight to the caller's SerializeErrorInteraction.
     */
    private class CopySerializationInteraction implements NativeSerializer.NativeOutSerializerInteraction
    {
        private ControlProgram controlProgram;
        private LogicBlock itemsToCopyParent;
        private LogicList itemsToCopy;
        private LanguageInfo languageInfo;
        private SerializeErrorInteraction serializeErrorInteraction;

        public CopySerializationInteraction(ControlProgram controlProgram, LogicBlock itemsToCopyParent, LogicList itemsToCopy, LanguageInfo languageInfo, SerializeErrorInteraction serializeErrorInteraction)
        {
            this.controlProgram = controlProgram;
            this.itemsToCopyParent = itemsToCopyParent;
            this.itemsToCopy = itemsToCopy;
            this.languageInfo = languageInfo;
            this.serializeErrorInteraction = serializeErrorInteraction;
        }

        public LogicBlock getTopLevelLogicBlockToWriteOut()
        {
            return itemsToCopyParent;
        }

        public LogicList getTopLevelLogicListToWriteOut()
        {
            return itemsToCopy;
        }

        public LanguageInfo getLanguageInfo()
        {
            return languageInfo;
        }

        public void reportSerializationError(ErrorHolder errorHolder)
        {
            serializeErrorInteraction.reportSerializationError(errorHolder);
        }

        public List<ValueSetIdentifier> getValueSets()
        {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        @Override
        public boolean shouldIncludePreviewImage()
        {
            return true;
        }

        /**
         * Unlike file conversion, only the control program meta microblocks the copied items refer
         * to are requested for the clipboard data.
         */
        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks()
        {
            return true;
        }

        public ErrorHolder getErrorHolder(String errorId)
        {
            return serializeErrorInteraction.getErrorHolder(errorId);
        }

        /**
         * Start notices are not needed for a clipboard copy and are dropped.
         */
        public void notifySerializationStarted(String informationAboutSerialization)
        {

        }

        /**
         * Reports no fatal errors here; the forwarded errors are left for the caller's interaction
         * to judge.
         */
        public boolean hasFatalErrors()
        {
            return false;
        }

        public void notifySerializationComplete(ControlProgram controlProgram)
        {
            serializeErrorInteraction.notifySerializationComplete(controlProgram);
        }
    }
}
