/*
 * Writes the current control program through the SymbolSerializer of the file serialization
 * service. actionPerformed asks the user for a target through a file chooser filtered to
 * .logicsymbol files, then calls exportSymbol, which can also be called directly with a file.
 * exportSymbol saves the program's modified flag before the write and puts it back afterwards, and
 * turns a failure into a message dialog and a returned reason.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.equipmentbuilder.SerializeOutNativeFileInteraction;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Saves the program shown as a symbol file (".logicsymbol"), in the symbol format, for its owner.
 * The program keeps its own file and its modified state.
 */
public class ExportSymbolAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final InternationalizationLord internationalizationLord;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final ServiceDirector serviceDirector;

    public ExportSymbolAction(JFrame parent, InternationalizationLord internationalizationLord, ControlProgramViewInfoLord controlProgramViewInfoLord,
                              ServiceDirector serviceDirector) {
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "export-symbol", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.internationalizationLord = internationalizationLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.serviceDirector = serviceDirector;
    }

    public void actionPerformed(ActionEvent e) {
        // A null file means the chooser was cancelled, and nothing is written.
        File file = new FileChooserAssistant(parent).chooseFileToSave(
                Collections.<javax.swing.filechooser.FileFilter>singletonList(new FileNameExtensionFilter("Symbol", "logicsymbol")));
        if (file != null)
            exportSymbol(file);
    }

    /**
     * Saves the program shown as a symbol in the file (given the extension ".logicsymbol").
     * @return the reason it was not saved, or null when it was
     */
    public String exportSymbol(File file) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        SymbolSerializer serializer = serviceDirector.getService(FileSerializationService.class).getSerializerForClass(SymbolSerializer.class);
        // Both the flag and its type are captured before the write so they can be put back after
        // it.
        boolean modified = controlProgram.isModified();
        int modifiedType = controlProgram.getModifiedType();
        SerializeOutNativeFileInteraction interaction = new SerializeOutNativeFileInteraction(controlProgram, languageInfo) {
            // Only this one method is overridden, so the rest of the native-file interaction,
            // including the error list read below, works as usual.
            public boolean shouldUpdateCurrentControlProgram() {
                return false;
            }
        };
        // The target passes through ensureFileHasCorrectExtension with .logicsymbol as the only
        // accepted extension, and the program's getLastEditedBy() value is passed through
        // unchanged.
        boolean saved = serializer.serializeOutToSpecificFile(FileSerializationService.ensureFileHasCorrectExtension(file, ".logicsymbol", new String[]{".logicsymbol"}, true), controlProgram, interaction,
                internationalizationLord, controlProgram.getLastEditedBy());
        // the program itself was not saved: it stays as modified as it was
        if (modified)
            controlProgram.setModified(true, modifiedType);
        if (saved)
            return null;
        // The reason is the first error's localized message. With an empty error list it falls
        // back to the path of the file passed in, not the one returned by the extension step. The
        // same text is both shown and returned, so callers still have it after the dialog closes.
        String reason = interaction.getErrorList().isEmpty() ? file.getPath() : interaction.getErrorList().get(0).getMessage(languageInfo);
        GenericMessageDialog.displayMessage(parent, languageInfo, reason);
        return reason;
    }
}
