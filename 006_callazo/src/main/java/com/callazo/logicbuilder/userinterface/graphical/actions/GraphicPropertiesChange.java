/*
 * Memento for a program's graphic info. The private constructor snapshots its properties and
 * comments. The static set records such a snapshot in the undo lord before applying new values,
 * and restore puts a saved snapshot back after recording the current state.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets a program's graphic properties and their comment as one change that can be undone.
 */
class GraphicPropertiesChange implements Memento {
    private final GraphicPropertyService.GraphicInfo graphicInfo;
    private final List<GraphicPropertyService.GraphicProperty> properties;
    private final String comments;

    private GraphicPropertiesChange(GraphicPropertyService.GraphicInfo graphicInfo) {
        this.graphicInfo = graphicInfo;
        // The list is copied so that later edits to the graphic info cannot alter the snapshot.
        this.properties = new ArrayList<GraphicPropertyService.GraphicProperty>(graphicInfo.getGraphicProperties());
        this.comments = graphicInfo.getComments();
    }

    /** Sets the program's graphic properties and comment, the former ones kept for undo. */
    static void set(ControlProgram controlProgram, List<GraphicPropertyService.GraphicProperty> properties, String comments) {
        // The snapshot is added before the change, so undo returns to the state as it was just
        // now.
        controlProgram.getUndoLord().add(new GraphicPropertiesChange(controlProgram.getGraphicInfo()));
        set(controlProgram.getGraphicInfo(), properties, comments, controlProgram);
    }

    private static void set(GraphicPropertyService.GraphicInfo graphicInfo, List<GraphicPropertyService.GraphicProperty> properties, String comments,
                            Modifiable modifiable) {
        // Copying first matters when the caller passes the graphic info's own list: clearing it
        // would otherwise empty the source before addAll.
        List<GraphicPropertyService.GraphicProperty> newProperties = new ArrayList<GraphicPropertyService.GraphicProperty>(properties);
        graphicInfo.getGraphicProperties().clear();
        graphicInfo.addAll(newProperties);
        graphicInfo.setComments(comments);
        modifiable.setModified(true, 0);
    }

    public void restore(UndoList undoList, Modifiable modifiable) {
        // Recording the current state before restoring gives the undo list the inverse step, so
        // the restore can itself be reversed.
        undoList.add(new GraphicPropertiesChange(graphicInfo));
        set(graphicInfo, properties, comments, modifiable);
    }

    public String getDescription(LanguageInfo languageInfo) {
        return languageInfo.getText("graphic-properties");
    }
}
