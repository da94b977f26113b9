/*
 * Lets the user pick a .logicsymbol file and reads it with the SymbolSerializer into a separate
 * ControlProgram. It then begins a merge of that program's logic block and value sets into the
 * current program and logic block through the MergeService. The resulting MergeEditor goes to
 * Application.takeUp; a failed read passes null instead. importSymbol is public and returns the
 * read errors, so it can be driven with a file directly, without the chooser.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.equipmentbuilder.EquipmentBuilderSerializeInFileInteraction;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.MergeEditor;
import com.callazo.logicbuilder.foundation.services.MergeService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Adds the items of a symbol file to the logic block shown: they are taken up as pasted items
 * are, and the next press on the page drops them (one change that can be undone). Names the block
 * has already are changed; value sets the program lacks are made only with the licence feature
 * ValueSets.
 */
public class ImportSymbolAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final InternationalizationLord internationalizationLord;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final ServiceDirector serviceDirector;
    private final EditorInteraction editorInteraction;
    private final Application application;

    public ImportSymbolAction(JFrame parent, InternationalizationLord internationalizationLord, ControlProgramViewInfoLord controlProgramViewInfoLord,
                              ServiceDirector serviceDirector, EditorInteraction editorInteraction, Application application) {
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "import-symbol", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.internationalizationLord = internationalizationLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.serviceDirector = serviceDirector;
        this.editorInteraction = editorInteraction;
        this.application = application;
    }

    public void actionPerformed(ActionEvent e) {
        // The chooser offers a single "Symbol" filter for the logicsymbol extension. A null
        // result, when the user cancels, ends the action without importing.
        File file = new FileChooserAssistant(parent).chooseFileToOpen(null,
                Collections.<javax.swing.filechooser.FileFilter>singletonList(new FileNameExtensionFilter("Symbol", "logicsymbol")));
        if (file != null)
            importSymbol(file);
    }

    /**
     * Reads the symbol file and takes its items up for the next press on the page.
     * @return the mistakes of reading it (fatal ones when nothing was taken up)
     */
    public ErrorList importSymbol(File file) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        ErrorList errors = new ErrorList();
        // The serializer is found by its class among those the FileSerializationService holds.
        SymbolSerializer serializer = serviceDirector.getService(FileSerializationService.class).getSerializerForClass(SymbolSerializer.class);
        // Reading mistakes are collected into errors through the interaction, rather than stopping
        // the read, and are judged afterwards.
        ControlProgram symbol = serializer.serializeInSpecificFile(file, false, new EquipmentBuilderSerializeInFileInteraction(languageInfo, errors),
                internationalizationLord, SerializationContext.EndUser);
        // Either no program came back or a fatal mistake was recorded. In both cases null goes to
        // takeUp and the errors go back to the caller. Non-fatal mistakes do not stop the import.
        if (symbol == null || errors.hasFatalErrors()) {
            application.takeUp(null);
            return errors;
        }
        // The start, completion and name-conflict callbacks do nothing, so the user is never asked
        // about clashing reference names here.
        MergeEditor mergeEditor = serviceDirector.getService(MergeService.class).beginMerge(new MergeService.MergeInteraction() {
            public void mergeStarted() {
            }

            public void mergeComplete() {
            }

            public void conflictingReferenceNameFound(Microblock microblock, LogicList microblockLogicList) {
            }

            public boolean promptToEnableValueSets(ValueSetIdentifierLord destinationValueSetIdentifierLord,
                                                   List<MergeService.MergingValueSetIdentifier> newValueSetIdentifiers) {
                // Example: a symbol bringing two value sets the program lacks gives false unless
                // Feature.ValueSets is supported. A symbol bringing none gives true either way.
                return newValueSetIdentifiers.isEmpty() || Feature.ValueSets.isSupported();
            }
        }, symbol, controlProgram, symbol.getLogicBlock(), symbol.getValueSetLord(), logicBlock, controlProgram.getValueSetLord(), controlProgram.getUndoLord(),
                controlProgram, editorInteraction, true, new CompoundMemento.Description() {
                    // The undo description is the fixed English text, whatever language info is
                    // passed in.
                    public String getDescription(LanguageInfo description) {
                        return "Import symbol";
                    }
                }, languageInfo);
        // as pasted items: where they are dropped is how far they move from their places in the symbol
        mergeEditor.setStartingLocation(new Point(0, 0));
        application.takeUp(mergeEditor);
        // On success the returned list may still hold non-fatal mistakes.
        return errors;
    }
}
