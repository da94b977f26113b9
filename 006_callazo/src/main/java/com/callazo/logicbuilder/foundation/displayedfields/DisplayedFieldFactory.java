/*
 * Turns a list of EditorDefinitionPiece descriptions into UI objects plus the DisplayedField
 * instances behind them for one DisplayedFieldEditor. build makes one empty field list and hands
 * it, with the editor's context, to each top-level piece's buildUIObject. Pieces add the fields
 * they create to that shared list and return a UI object, and the collected UI objects go to the
 * Interaction as the root set. createChildUIObjects does the same for a parent piece's children
 * but returns the objects instead of setting roots, so every field, however deeply nested, lands
 * in the same flat list. The Interaction creates all concrete UI objects and returns them as plain
 * Objects, so this class names no widget types.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalPayload;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;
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

import java.util.ArrayList;
import java.util.List;

public class DisplayedFieldFactory {
    /**
     * Only static methods are offered, so the constructor is private and no instance is ever made.
     */
    private DisplayedFieldFactory() {
    }

    public static List<? extends DisplayedField> build(DisplayedFieldEditor editor, List<EditorDefinitionPiece> pieces,
                                                       ValueSetIdentifier valueSetIdentifier,
                                                       Interaction interaction,
                                                       LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled) {
        // Passes a null classification, which every piece then receives as its
        // equipmentClassification argument.
        return build(editor, pieces, valueSetIdentifier, interaction, lockedFromUser, designTimeEnabled, null);
    }

    public static List<? extends DisplayedField> build(DisplayedFieldEditor editor, List<EditorDefinitionPiece> pieces,
                                                       ValueSetIdentifier valueSetIdentifier,
                                                       Interaction interaction,
                                                       LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled,
                                                       EquipmentClassification equipmentClassification) {
        // The returned list is the same list the pieces append to during the build, so its order
        // is the order in which the pieces add their fields.
        List<DisplayedField> displayedFieldList = new ArrayList<DisplayedField>();
        buildRecursively(editor, pieces, valueSetIdentifier, interaction, displayedFieldList, lockedFromUser, designTimeEnabled, equipmentClassification);
        return displayedFieldList;
    }

    private static void buildRecursively(DisplayedFieldEditor editor, List<EditorDefinitionPiece> pieces,
                                         ValueSetIdentifier valueSetIdentifier,
                                         Interaction interaction,
                                         List<DisplayedField> displayedFieldList, LockedFromUser lockedFromUser,
                                         DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification) {
        // A raw List is used because the UI objects are whatever type the Interaction chooses to
        // create.
        List rootUIObjectList = new ArrayList();

        for (EditorDefinitionPiece piece : pieces) {
            Object rootUIObject = piece.buildUIObject(editor, valueSetIdentifier, interaction, displayedFieldList, lockedFromUser, designTimeEnabled, equipmentClassification);
            // Pieces that return null are skipped, so the root list can be shorter than the pieces
            // list. For example, three pieces where the second returns null give a two-element
            // root list.
            if (rootUIObject != null)
                rootUIObjectList.add(rootUIObject);
        }

        // Called exactly once per build, after every top-level piece has been built, even when the
        // list is empty. An empty pieces list gives an empty root list and an empty field list.
        interaction.setRootUIObjects(rootUIObjectList);
    }

    public static List createChildUIObjects(DisplayedFieldEditor editor, EditorDefinitionPiece parent,
                                            ValueSetIdentifier valueSetIdentifier,
                                            Interaction interaction,
                                            List<DisplayedField> displayedFieldList, LockedFromUser lockedFromUser,
                                            DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification) {
        List childUIObjectList = new ArrayList();

        // Children are built in getChildPieces order with the same editor, value set, interaction,
        // field list and context as the parent. Unlike buildRecursively, the result is not sent to
        // setRootUIObjects but returned for the caller to wrap as it needs.
        for (EditorDefinitionPiece child : parent.getChildPieces()) {
            Object UIObject = child.buildUIObject(editor, valueSetIdentifier, interaction, displayedFieldList, lockedFromUser, designTimeEnabled, equipmentClassification);
            // Null results are dropped here as well, so the returned list can be shorter than the
            // number of child pieces.
            if( UIObject != null )
                childUIObjectList.add(UIObject);
        }

        return childUIObjectList;
    }


    /**
     * A piece with no ConditionallyShownInfo is always shown. Otherwise the info alone decides
     * from the payload.
     */
    public static boolean isShown(ConditionallyShownPiece conditionallyShownPiece, ConditionalPayload payload) {
        final ConditionallyShownInfo conditionallyShownInfo = conditionallyShownPiece.getConditionallyShownInfo();
        if (conditionallyShownInfo == null)
            return true;
        return conditionallyShownInfo.isShown(payload);
    }

    /**
     * Most create methods take the piece plus its already built children and return an opaque
     * object that becomes content for a parent or a root. createDisplayedFieldComponent and
     * createRadioButton instead return a DisplayedFieldUIInteraction tied to a DisplayedField or
     * GroupedDisplayedField.
     */
    public interface Interaction {
        void setRootUIObjects(List list);

        Object createRow(RowPiece rowEditorPiece, List childUIObjectList);

        DisplayedField.DisplayedFieldUIInteraction createDisplayedFieldComponent(DisplayedFieldPiece hyperTextEditorPiece,
                                                                                 DisplayedField displayedField,
                                                                                 ValueSetIdentifier valueSetIdentifier);

        Object createTabbedPaneSet(List list, List<EditorDefinitionPiece> tabs);

        Object createSingleTabbedPane(TabContentsPiece tabContentsPiece, List content);

        Object createTitledBorder(TitledBorderEditorPiece titledBorderEditorPiece, List content);

        /**
         * Unlike the other create methods, this one receives the whole build context (editor,
         * value set, interaction, shared field list, lock and design-time state) instead of a list
         * of children that is already built.
         */
        Object createImagePanel(DisplayedFieldEditor editor, ImagePanelEditorPiece imagePanelEditorPiece,
                                ValueSetIdentifier valueSetIdentifier, Interaction interaction,
                                List<DisplayedField> displayedFieldList, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled);

        DisplayedField.DisplayedFieldUIInteraction createRadioButton(RadioButtonPiece radioButtonPiece,
                                                                     GroupedDisplayedField groupedDisplayedField,
                                                                     List childUIObjectList, boolean currentComponentIsOn);

        Object createBlankPanel(BlankPanelPiece blankPanelPiece, List content);

        Object createVerticalSpacer(VerticalSpacerEditorPiece verticalSpacerEditorPiece);

        Object createCheckBoxSpacer(CheckBoxSpacerEditorPiece checkBoxSpacerEditorPiece);

        Object createStaticText(StaticTextEditorPiece staticTextEditorPiece);

        Object createColumnSet(ColumnSetEditorPiece putCommaHere, List columns);

        Object createColumn(ColumnPiece putCommaHere, List units);

        /**
         * Receives cell descriptions of type TableEditorPiece.TableCellInfo instead of built UI
         * objects, so the table's contents are made by the implementation.
         */
        Object createTable(TableEditorPiece tableEditorPiece, List<TableEditorPiece.TableCellInfo> cells);
    }
}
