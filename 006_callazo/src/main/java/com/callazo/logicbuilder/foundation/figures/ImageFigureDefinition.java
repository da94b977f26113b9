/*
 * Describes the image kind of figure to the editor. It hands out the editor that adds an image to
 * a logic block, reports that placed images have no reshaping editor, and gives the general figure
 * property-page editor with an empty list of fields. The remaining methods return fixed names and
 * resource keys, and the definition name doubles as the help ID.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.AddImageEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FigureDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * Image Figure Definition: an image of the program's resources on the logic page. Its shape is
 * the image's, so it has no shape editor, and its property page has no fields.
 */
public class ImageFigureDefinition implements Definition {
    /**
     * Serves both as the definition name, by which libraries and files find this kind, and as its
     * help ID, so changing it changes both.
     */
    public static final String NAME = "image";

    public DefinitionableEditor createAddEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, UndoList undoLord, LogicBlock target,
                                                EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier,
                                                ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo,
                                                Foundation.ApplicationContext applicationContext, RnetMenuOrderContainer rnetMenuOrderContainer,
                                                ControlProgram controlProgram) {
        // Of the many arguments, only the service director, selection flag, interaction, undo
        // list, target block, modifiable, resource director and graphic info go to the add editor,
        // together with this definition.
        return new AddImageEditor(serviceDirector, selectAfterAdding, interaction, this, undoLord, target, modifiable, resourceDirector, graphicInfo);
    }

    public DefinitionableEditor createEditor(LogicList logicList, Definitionable editedThing, UndoList undoLord, EditorInteraction interaction,
                                             Modifiable modifiable, ValueSetIdentifier valueSetIdentifier) {
        // Under the Definition contract, null tells callers that items of this kind are not
        // reshaped on the page, because the image alone fixes their size.
        return null;
    }

    public DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, LogicList destinationLogicList,
                                                           Definitionable editedThing, UndoList undoLord, ServiceDirector serviceDirector,
                                                           ValueSetIdentifier valueSetId) {
        // The property page of an image is served by the general figure editor rather than by one
        // of its own.
        return new FigureDisplayedFieldEditor(displayedFieldEditorInfo, undoLord, editedThing, displayedFieldEditorInfo, valueSetId,
                displayedFieldEditorInfo, displayedFieldEditorInfo);
    }

    public List<EditorDefinitionPiece> getEditorDefinitionPieces() {
        // The empty list gives the property page no fields. It is the shared immutable empty list,
        // so callers must not add to it.
        return Collections.emptyList();
    }

    public String getDisplayNameResourceKey() {
        return "Image";
    }

    public String getDefinitionName() {
        return NAME;
    }

    public String getMenuImageResourceKey() {
        return "image-figure-menu-image.png";
    }

    public String getReferenceNamePrefix() {
        // New image figures get reference names that start with this prefix.
        return "image";
    }

    public String getHelpID() {
        return NAME;
    }
}
