/*
 * Defines the text figure kind: its name and resource keys, the property panel layout, and
 * factories for the add editor, the general editor and the displayed-field editor of a text
 * figure. The constructor builds one shared set of displayed-field pieces and lists them as
 * labelled rows inside a blank panel. Each TextFigureDisplayedFieldEditor is an inner class that
 * reuses those same piece instances and the definition's LanguageFontRelations. It pairs each
 * piece with a displayed field bound to one TextFigure, and those fields call back into the editor
 * for undo mementos and change notifications.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BackgroundColorDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ForegroundColorDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.GlyphSetDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.GlyphSizeDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.GlyphStyleDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TextDirectionDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TextDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TransparentBackgroundColorDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.AddTextEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.FigureDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.TextEditor;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Text Figure Definition
 */
public class TextFigureDefinition implements Definition {

	/**
	 * Returned by both getDefinitionName and getHelpID.
	 */
	public static final String NAME = "text-figure";

    /**
     * Holds only the BlankPanelPiece; the individual rows live in the list handed to that panel.
     */
    private List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<>();
    /**
     * Created in the constructor and passed to every GlyphSetDisplayedField built by this
     * definition's editors.
     */
    private LanguageFontRelations languageFontRelations;
    /**
     * The piece fields below are created once per definition and shared by every displayed-field
     * editor it creates, since the inner editor class reads them directly.
     */
    private TextDisplayedFieldPiece textDisplayedFieldPiece;
    private TextDirectionDisplayedFieldPiece textDirectionDisplayedFieldPiece;
    private GlyphSetDisplayedFieldPiece glyphSetDisplayedFieldPiece;
    private GlyphSizeDisplayedFieldPiece glyphSizeDisplayedFieldPiece;
    private GlyphStyleDisplayedFieldPiece glyphStyleDisplayedFieldPiece;
    private ForegroundColorDisplayedFieldPiece foregroundColorDisplayedFieldPiece;
    private TransparentBackgroundColorDisplayedFieldPiece transparentBackgroundColorDisplayedFieldPiece;
    private BackgroundColorDisplayedFieldPiece backgroundColorDisplayedFieldPiece;

    /**
     * Create the TextFigureDefinition
     */
    public TextFigureDefinition() {
        // Must run here because createDisplayedFieldEditor builds editors that read the piece
        // fields, which are all null before this call.
        initializeEditorDefinitionPieces();
    }

    private void initializeEditorDefinitionPieces() {
        List<EditorDefinitionPiece> rows = new ArrayList<>();

        // The panel receives the rows list while it is still empty; the rows are added to that
        // same list object further down.
        editorDefinitionPieces.add(new BlankPanelPiece(rows));

        // On construction the field starts null, so each definition gets its own
        // LanguageFontRelations.
        if (languageFontRelations == null) {    //Get language font relations
            languageFontRelations = new LanguageFontRelations();
        }

        // Each piece is made with a null argument; the displayed fields paired with them are
        // created later, per figure, in TextFigureDisplayedFieldEditor.
        textDisplayedFieldPiece = new TextDisplayedFieldPiece(null);
        textDirectionDisplayedFieldPiece = new TextDirectionDisplayedFieldPiece(null);
        glyphSetDisplayedFieldPiece = new GlyphSetDisplayedFieldPiece(null);
        glyphSizeDisplayedFieldPiece = new GlyphSizeDisplayedFieldPiece(null);
        glyphStyleDisplayedFieldPiece = new GlyphStyleDisplayedFieldPiece(null);
        foregroundColorDisplayedFieldPiece = new ForegroundColorDisplayedFieldPiece(null);
        transparentBackgroundColorDisplayedFieldPiece = new TransparentBackgroundColorDisplayedFieldPiece(null);
        backgroundColorDisplayedFieldPiece = new BackgroundColorDisplayedFieldPiece(null);

        // Row order sets the layout order: text, font, size, style, foreground, transparent
        // background, background, then direction, even though the direction piece is created
        // second.
        rows.add(new RowPiece("Text", textDisplayedFieldPiece));
        rows.add(new RowPiece("font-column", glyphSetDisplayedFieldPiece));
        rows.add(new RowPiece("font-size-column", glyphSizeDisplayedFieldPiece));
        rows.add(new RowPiece("style-2", glyphStyleDisplayedFieldPiece));
        rows.add(new RowPiece("foreground", foregroundColorDisplayedFieldPiece));
        rows.add(new RowPiece("transparent-background", transparentBackgroundColorDisplayedFieldPiece));
        rows.add(new RowPiece("background", backgroundColorDisplayedFieldPiece));
        rows.add(new RowPiece("direction", textDirectionDisplayedFieldPiece));

    }

    /**
     * Builds an AddTextEditor from the given services, this definition and target, which is passed
     * in two argument positions.
     */
    public DefinitionableEditor createAddEditor(
            ServiceDirector serviceDirector,
            boolean selectAfterAdding,
            UndoList undoLord,
            LogicBlock target,
            EditorInteraction interaction,
            Modifiable modifiable,
            ValueSetIdentifier valueSetIdentifier,
            ResourceDirector resourceDirector,
            GraphicPropertyService.GraphicInfo graphicInfo,
            Foundation.ApplicationContext applicationContext,
            RnetMenuOrderContainer rnetMenuOrderContainer,
            ControlProgram controlProgram) {

        return new AddTextEditor(serviceDirector, selectAfterAdding, interaction, this, undoLord, target, modifiable, target, valueSetIdentifier, resourceDirector, graphicInfo);
    }

    public DefinitionableEditor createEditor(
            LogicList logicList,
            Definitionable editedThing,
            UndoList undoLord,
            EditorInteraction interaction,
            Modifiable modifiable,
            ValueSetIdentifier valueSetIdentifier) {
        // TextEditor here is the imported services class, not the nested
        // TextDisplayedField.TextEditor; editedThing must be a TextFigure or the cast throws
        // ClassCastException.
        TextEditor editor = new TextEditor(interaction, undoLord, logicList, (TextFigure) editedThing, modifiable);
        return editor;
    }

    @Override
    public DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo,
            LogicList destinationLogicList, Definitionable editedThing, UndoList undoLord, ServiceDirector serviceDirector,
            ValueSetIdentifier valueSetId) {
        // displayedFieldEditorInfo fills four constructor roles (interaction, modifiable,
        // lockedFromUser and designTimeEnabled), so the object passed in must be usable as each;
        // editedThing must be a TextFigure.
        return new TextFigureDisplayedFieldEditor(displayedFieldEditorInfo, undoLord, (TextFigure) editedThing,
                displayedFieldEditorInfo, valueSetId, displayedFieldEditorInfo, displayedFieldEditorInfo);
    }



    /**
     * Text Figure Displayed Field Editor
     */
    public class TextFigureDisplayedFieldEditor extends FigureDisplayedFieldEditor
            implements GlyphSizeDisplayedField.GlyphEditor,
                       GlyphStyleDisplayedField.GlyphEditor,
                       GlyphSetDisplayedField.GlyphEditor,
                       GlyphStyleDisplayedFieldPiece.GlyphStyleEditor,
                       GlyphSizeDisplayedFieldPiece.GlyphSizeEditor,
                       GlyphSetDisplayedFieldPiece.GlyphSetEditor,
                       ForegroundColorDisplayedField.Interaction,
                       ForegroundColorDisplayedFieldPiece.ForegroundColorEditor,
                       BackgroundColorDisplayedFieldPiece.BackgroundColorEditor,
                       TextDisplayedFieldPiece.TextEditor,
                       TextDisplayedField.TextEditor,
                       TextDirectionDisplayedFieldPiece.TextEditor,
                       TransparentBackgroundDisplayedField.Interaction,
                       TransparentBackgroundColorDisplayedFieldPiece.TransparentBackgroundColorEditor {

        /**
         * One field per property row, each created in the constructor for the edited figure and
         * paired with the outer definition's matching piece. This editor implements every callback
         * interface those fields and pieces need, so they all report back to it.
         */
        private GlyphSetDisplayedField glyphSetDisplayedField;
        private GlyphSizeDisplayedField glyphSizeDisplayedField;
        private GlyphStyleDisplayedField glyphStyleDisplayedField;
        private ForegroundColorDisplayedField foregroundColorDisplayedField;
        private BackgroundColorDisplayedField backgroundColorDisplayedField;
        private TextDisplayedField textDisplayedField;
        private TransparentBackgroundDisplayedField transparentBackgroundDisplayedField;
        private TextDirectionDisplayedField textDirectionDisplayedField;

        /**
         * Create the TextFigureDisplayedFieldEditor
         * @param interaction The EditorInteraction
         * @param undoList The UndoList
         * @param figure The TextFigure
         * @param modifiable The Modifiable
         * @param valueSetID The ValueSetIdentifier
         * @param lockedFromUser The LockedFromUser
         * @param designTimeEnabled The DesignTimeEnabled
         */
        public TextFigureDisplayedFieldEditor(
                EditorInteraction interaction,
                UndoList undoList,
                TextFigure figure,
                Modifiable modifiable,
                ValueSetIdentifier valueSetID,
                LockedFromUser lockedFromUser,
                DesignTimeEnabled designTimeEnabled) {
            // The superclass receives the shared services first; its undoList is what
            // addUndoMemento later appends to.
            super(interaction, undoList, figure, modifiable, valueSetID, lockedFromUser, designTimeEnabled);

            // Both text-related fields take their language from valueSetID, so valueSetID must be
            // non-null.
            this.textDisplayedField = new TextDisplayedField(this, valueSetID.getLanguageInfo(), figure, textDisplayedFieldPiece);
            this.textDirectionDisplayedField = new TextDirectionDisplayedField(this, valueSetID.getLanguageInfo(), figure, textDirectionDisplayedFieldPiece);

            this.glyphSizeDisplayedField =
                new GlyphSizeDisplayedField(
                    figure,
                    this,
                    glyphSizeDisplayedFieldPiece);

            this.glyphStyleDisplayedField =
                new GlyphStyleDisplayedField(
                    figure,
                    this,
                    glyphStyleDisplayedFieldPiece);

            // Size and style fields must exist before this line because the glyph set field
            // receives them, together with the definition's LanguageFontRelations.
            this.glyphSetDisplayedField =
                new GlyphSetDisplayedField(
                    figure,
                    glyphSizeDisplayedField,
                    glyphStyleDisplayedField,
                    this,
                    languageFontRelations,
                    glyphSetDisplayedFieldPiece);

            this.transparentBackgroundDisplayedField =
                new TransparentBackgroundDisplayedField(
                    figure,
                    this,
                    transparentBackgroundColorDisplayedFieldPiece);

            this.foregroundColorDisplayedField =
                new ForegroundColorDisplayedField(
                    figure,
                    null,
                    null,
                    this,
                    foregroundColorDisplayedFieldPiece);

            // Built after transparentBackgroundDisplayedField because the background field is
            // handed that same instance.
            this.backgroundColorDisplayedField =
                    new BackgroundColorDisplayedField(
                        figure,
                        null,
                        null,
                        transparentBackgroundDisplayedField,
                        this,
                        backgroundColorDisplayedFieldPiece);
        }

        /**
         * Glyph editor callbacks are routed to the same figureChanged notification that text and
         * transparency edits use.
         */
        public void glyphChanged() {
            figureChanged();
        }

        /**
         * Serves both TextDisplayedField and TransparentBackgroundDisplayedField: their mementos
         * go onto the undo list inherited from FigureDisplayedFieldEditor.
         */
        public void addUndoMemento(Memento memento) {
            undoList.add(memento);
        }

        /**
         * The getters return the instances built in the constructor; none of these fields is
         * reassigned afterwards.
         */
        public ForegroundColorDisplayedField getForegroundColorDisplayedField() {
            return foregroundColorDisplayedField;
        }

        public BackgroundColorDisplayedField getBackgroundColorDisplayedField() {
            return backgroundColorDisplayedField;
        }

        public GlyphStyleDisplayedField getGlyphStyleDisplayedField() {
            return glyphStyleDisplayedField;
        }

        public GlyphSizeDisplayedField getGlyphSizeDisplayedField() {
            return glyphSizeDisplayedField;
        }

        public GlyphSetDisplayedField getGlyphSetDisplayedField() {
            return glyphSetDisplayedField;
        }

        public TextDisplayedField getTextDisplayedField() {
            return textDisplayedField;
        }

        public TextDirectionDisplayedField getTextDirectionDisplayedField() {
            return textDirectionDisplayedField;
        }

        public TransparentBackgroundDisplayedField getTransparentBackgroundDisplayedField() {
            return transparentBackgroundDisplayedField;
        }
    }

    /**
     * Returns the live list, not a copy, so callers share and can alter the definition's layout.
     */
    public List<EditorDefinitionPiece> getEditorDefinitionPieces() {
        return editorDefinitionPieces;
    }

    /**
     * Key for the display name, the same string as the text row's key.
     */
    public String getDisplayNameResourceKey() {
        return "Text";
    }

    @Override
    public String getDefinitionName() {
        return NAME;
    }

    @Override
    public String getMenuImageResourceKey() {
        return "text-figure-menu-image.png";
    }

    @Override
    public String getReferenceNamePrefix() {
        return "text";
    }

    public String getHelpID() {
        return NAME;
    }

}
