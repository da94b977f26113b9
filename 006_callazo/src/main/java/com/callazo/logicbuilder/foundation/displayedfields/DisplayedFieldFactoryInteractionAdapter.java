/*
 * Answers each DisplayedFieldFactory.Interaction callback shown here with an empty body or a null
 * return, and has no fields. No call can change what a later call returns. A subclass that
 * overrides only some create methods still gets null from the rest, including the rows, tabs and
 * panels that would hold its own results.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.CheckBoxSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ColumnPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ColumnSetEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ImagePanelEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabContentsPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TableEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TitledBorderEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * An interaction that builds no user interface: every callback makes nothing. Subclasses override
 * the callbacks they care about (for example to collect the displayed fields).
 */
public class DisplayedFieldFactoryInteractionAdapter implements DisplayedFieldFactory.Interaction {

    /**
     * The root list is not read or kept, so nothing here depends on whether it is null or empty.
     */
    public void setRootUIObjects(List list) {
    }

    /**
     * The child list is ignored; a row yields null however many children it was given.
     */
    public Object createRow(RowPiece rowEditorPiece, List childUIObjectList) {
        return null;
    }

    /**
     * Returns null whatever the piece, field or value set, so this class never hands a
     * DisplayedFieldUIInteraction to the field.
     */
    public DisplayedField.DisplayedFieldUIInteraction createDisplayedFieldComponent(DisplayedFieldPiece displayedFieldPiece, DisplayedField displayedField, ValueSetIdentifier valueSetIdentifier) {
        return null;
    }

    public Object createTabbedPaneSet(List list, List<EditorDefinitionPiece> tabs) {
        return null;
    }

    /**
     * The tab piece and its content are not read, so every tab of a tabbed pane set also comes
     * back as null.
     */
    public Object createSingleTabbedPane(TabContentsPiece tabContentsPiece, List content) {
        return null;
    }

    public Object createTitledBorder(TitledBorderEditorPiece titledBorderEditorPiece, List content) {
        return null;
    }

    /**
     * The nested interaction, field list and lock and design-time flags are all ignored, so none
     * of them is queried here.
     */
    public Object createImagePanel(DisplayedFieldEditor editor, ImagePanelEditorPiece imagePanelEditorPiece, ValueSetIdentifier valueSetIdentifier,
                                   DisplayedFieldFactory.Interaction interaction, List<DisplayedField> displayedFieldList,
                                   LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled) {
        return null;
    }

    /**
     * Whether the button is on does not change the result: on or off, the radio button gives null.
     */
    public DisplayedField.DisplayedFieldUIInteraction createRadioButton(RadioButtonPiece radioButtonPiece, GroupedDisplayedField groupedDisplayedField,
                                                                        List childUIObjectList, boolean currentComponentIsOn) {
        return null;
    }

    public Object createBlankPanel(BlankPanelPiece blankPanelPiece, List content) {
        return null;
    }

    /**
     * The spacers and the static text take only their piece, and each gives null.
     */
    public Object createVerticalSpacer(VerticalSpacerEditorPiece verticalSpacerEditorPiece) {
        return null;
    }

    public Object createCheckBoxSpacer(CheckBoxSpacerEditorPiece checkBoxSpacerEditorPiece) {
        return null;
    }

    public Object createStaticText(StaticTextEditorPiece staticTextEditorPiece) {
        return null;
    }

    /**
     * The column set and its columns both give null, whatever the columns hold.
     */
    public Object createColumnSet(ColumnSetEditorPiece columnSetEditorPiece, List columns) {
        return null;
    }

    public Object createColumn(ColumnPiece columnPiece, List units) {
        return null;
    }

    /**
     * The cell list is not read, so a table with no cells or many cells gives the same null.
     */
    public Object createTable(TableEditorPiece tableEditorPiece, List<TableEditorPiece.TableCellInfo> cells) {
        return null;
    }
}
