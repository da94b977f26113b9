/*
 * Turns the page's gesture handling over to an editor for the focused object. The object's
 * definition creates the editor, the UI editor lord wraps it in an interpreter, and that
 * interpreter is installed on the application's master editor interpreter, which from then on
 * routes input to it.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.MasterEditorInterpreter;

import java.awt.event.ActionEvent;

/**
 * Edits the shape of the selected wire or figure: its definition's editor takes the gestures on
 * the page (a wire's segments are dragged, its joints added or taken out) until the editing ends,
 * as one change.
 */
public class EditShapeAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final Application application;

    public EditShapeAction(LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, Application application) {
        super(languageInfo, "edit-shape", "resources/toolbar/empty.gif", null, null, null);
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.application = application;
    }

    public void actionPerformed(ActionEvent e) {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // Returns unless a logic block is shown and the object holding focus in its selection is
        // Definitionable; an unfocused selection or any other kind of object does nothing.
        if (logicBlock == null || !(logicBlock.getSelectionLord().getFocusedObject() instanceof Definitionable))
            return;
        Definitionable shaped = (Definitionable) logicBlock.getSelectionLord().getFocusedObject();
        MasterEditorInterpreter masterEditorInterpreter = application.getMasterEditorInterpreter();
        // The editor gets the program's undo lord, so its changes land in that undo history, along
        // with the default value set identifier of the program's value set lord.
        DefinitionableEditor editor = shaped.getDefinition().createEditor(logicBlock.getLogicList(), shaped, controlProgram.getUndoLord(), masterEditorInterpreter,
                controlProgram, controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
        // Installing the interpreter is the last step; the action itself returns at once, and the
        // edit continues through later gestures.
        masterEditorInterpreter.setEditorInterpreter(application.getUIEditorLord().getEditorInterpretor(editor));
    }
}
