/*
 * Keeps its tabs in one list that it owns and hands out as is, so tabs added through
 * getChildPieces become part of this piece. A copy gets a new list from
 * EditorDefinitionPieceUtility, and two tab sets are equivalent only when their tabs match one by
 * one, in order. Building the user interface asks each tab for its object, keeps only the tabs
 * that give one, and hands both lists to the factory interaction.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The set of tabs of a property page: its children are the tabs (TabContentsPiece), in order.
 */
public class TabSetEditorPiece implements EditorDefinitionPiece {
    private final List<EditorDefinitionPiece> tabs;

    /** A tab set of one tab; more are added to getChildPieces. */
    public TabSetEditorPiece(TabContentsPiece firstTab) {
        // The list must be one that can grow, because later tabs are added to it through
        // getChildPieces.
        this(new ArrayList<EditorDefinitionPiece>());
        tabs.add(firstTab);
    }

    private TabSetEditorPiece(List<EditorDefinitionPiece> tabs) {
        this.tabs = tabs;
    }

    public List<EditorDefinitionPiece> getChildPieces() {
        return tabs;
    }

    public EditorDefinitionPiece copy(boolean deepCopy) {
        // The copied list is always a new one, so the copy and this piece never share a list;
        // deepCopy only decides how each tab copies itself.
        return new TabSetEditorPiece(EditorDefinitionPieceUtility.copyEditorDefinitionPiece(tabs, deepCopy));
    }

    public boolean isEquivalent(EditorDefinitionPiece otherPiece, boolean strictly) {
        return otherPiece instanceof TabSetEditorPiece && EditorDefinitionPieceUtility.areEquivalentChildrenPresent(this, otherPiece, strictly);
    }

    /** The tabs shown (a hidden tab gives no object) in one tabbed pane. */
    public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier,
                                DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields,
                                LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled,
                                EquipmentClassification equipmentClassification) {
        // Both lists grow together and stay the same length, in the same order: with tabs A, B and
        // C where B gives null, they hold A, C and the objects of A and C.
        List<EditorDefinitionPiece> shownTabs = new ArrayList<EditorDefinitionPiece>();
        List tabObjects = new ArrayList();
        for (EditorDefinitionPiece tab : tabs) {
            Object tabObject = tab.buildUIObject(editor, valueSetIdentifier, interaction, allDisplayedFields, lockedFromUser, designTimeEnabled, equipmentClassification);
            if (tabObject != null) {
                shownTabs.add(tab);
                tabObjects.add(tabObject);
            }
        }
        return interaction.createTabbedPaneSet(tabObjects, shownTabs);
    }

    public String toString() {
        return "Tab set: " + tabs.size() + " tabs";
    }
}
