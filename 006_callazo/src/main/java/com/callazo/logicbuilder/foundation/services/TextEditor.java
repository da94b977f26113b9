/*
 * Keeps what an edit of one text figure of a logic list works with: the interaction, undo list,
 * list, figure and modifiable given at construction. Only the interaction can be replaced
 * afterwards, through setInteraction.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

/**
 * The editor that changes a text figure of a logic list.
 */
public class TextEditor implements DefinitionableEditor {
    /**
     * Not final, unlike the other fields, because setInteraction replaces it after construction.
     */
    private EditorInteraction editorInteraction;
    private final UndoList undoList;
    private final LogicList logicList;
    private final TextFigure textFigure;
    private final Modifiable modifiable;

    public TextEditor(EditorInteraction editorInteraction, UndoList undoList, LogicList logicList, TextFigure textFigure, Modifiable modifiable) {
        this.editorInteraction = editorInteraction;
        this.undoList = undoList;
        this.logicList = logicList;
        this.textFigure = textFigure;
        this.modifiable = modifiable;
    }

    public void setInteraction(EditorInteraction interaction) {
        this.editorInteraction = interaction;
    }
}
