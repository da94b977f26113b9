/*
 * Swing action that pastes either given item bytes or the clipboard into the current control
 * program. It does so through the paste service, which it fetches once from the service director.
 * On each paste it builds a fresh error handler and a merge interaction, calls the matching paste
 * overload, and passes the merge editor it gets back to the application. The internationalization
 * lord is kept so that the language is read at paste time, not only when the action is built.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.MergeEditor;
import com.callazo.logicbuilder.foundation.services.MergeService;
import com.callazo.logicbuilder.foundation.services.PasteService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Pastes the items copied to the clipboard onto the logic block shown: they are taken up, and the
 * next press on the page drops them there (their top left corner at the press). Names the block
 * has already are changed; value sets the program lacks are made only with the licence feature
 * ValueSets.
 */
public class PasteAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    /**
     * Kept so that each paste can ask for the current application language rather than the one in
     * force at construction.
     */
    private final InternationalizationLord internationalizationLord;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final PasteService pasteService;
    private final EditorInteraction editorInteraction;
    private final Application application;

    public PasteAction(InternationalizationLord internationalizationLord, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector,
                       EditorInteraction editorInteraction, Application application) {
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "paste", "resources/toolbar/empty.gif", "paste-mnemonic", null, "paste-accelerator");
        this.internationalizationLord = internationalizationLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        // The paste service is looked up once here, so it must already be registered with the
        // director.
        this.pasteService = serviceDirector.getService(PasteService.class);
        this.editorInteraction = editorInteraction;
        this.application = application;
    }

    /** The errors of reading the pasted items. */
    private static class PasteErrors extends BasicSerializeErrorInteraction implements PasteService.PasteInteraction {
        PasteErrors(LanguageInfo languageInfo) {
            super(languageInfo);
        }
    }

    public void actionPerformed(ActionEvent e) {
        paste(null);
    }

    /**
     * Takes up the items given (a favorite's, say), or the clipboard's when null, for the next
     * press on the page.
     */
    public void paste(byte[] items) {
        // The logic block is not checked here; it goes to the service as it is, even when no block
        // is current.
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // Without a current program there is nothing to paste into and no undo lord or value set
        // lord to hand on, so the method stops.
        if (controlProgram == null)
            return;
        // Read again on each paste, so a language change after start-up shows in the error and
        // merge texts.
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        // Every callback here is empty except the value set prompt, so merge start, completion and
        // clashing names bring no user interaction from this action.
        MergeService.MergeInteraction mergeInteraction = new MergeService.MergeInteraction() {
            public void mergeStarted() {
            }

            public void mergeComplete() {
            }

            public void conflictingReferenceNameFound(Microblock microblock, LogicList microblockLogicList) {
            }

            public boolean promptToEnableValueSets(ValueSetIdentifierLord destinationValueSetIdentifierLord,
                                                   List<MergeService.MergingValueSetIdentifier> newValueSetIdentifiers) {
                // The answer is true when the pasted items bring no new value set identifiers, or
                // when the ValueSets feature is supported. For example, two new identifiers with
                // the feature unsupported give false, while an empty list gives true whatever the
                // licence.
                return newValueSetIdentifiers.isEmpty() || Feature.ValueSets.isSupported();
            }
        };
        // Null items choose the overload that takes no item bytes; given bytes choose the overload
        // that takes them first. All other arguments are the same in both calls, and each call
        // gets its own PasteErrors.
        MergeEditor mergeEditor = items == null
                ? pasteService.paste(new PasteErrors(languageInfo), mergeInteraction, controlProgram, logicBlock, controlProgram.getValueSetLord(), languageInfo,
                        controlProgram.getUndoLord(), controlProgram, editorInteraction, internationalizationLord)
                : pasteService.paste(items, new PasteErrors(languageInfo), mergeInteraction, controlProgram, logicBlock, controlProgram.getValueSetLord(),
                        languageInfo, controlProgram.getUndoLord(), controlProgram, editorInteraction, internationalizationLord);
        // The merge editor goes to the application without a null check, so the application
        // decides what happens next.
        application.takeUp(mergeEditor);
    }
}
