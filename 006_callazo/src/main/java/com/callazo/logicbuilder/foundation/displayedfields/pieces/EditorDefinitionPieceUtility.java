package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for copying and comparing the child pieces of property page pieces.
 */
public class EditorDefinitionPieceUtility {

    private EditorDefinitionPieceUtility() {
    }

    /**
     * @return a new list holding a copy of each piece, in order.
     */
    public static List<EditorDefinitionPiece> copyEditorDefinitionPiece(List<EditorDefinitionPiece> pieces, boolean deepCopy) {
        List<EditorDefinitionPiece> copies = new ArrayList<EditorDefinitionPiece>();
        for (EditorDefinitionPiece piece : pieces) {
            copies.add(piece.copy(deepCopy));
        }
        return copies;
    }

    /**
     * @return true when both pieces have as many children and each child is equivalent to the one
     *         at the same place in the other.
     */
    public static boolean areEquivalentChildrenPresent(EditorDefinitionPiece piece, EditorDefinitionPiece otherPiece, boolean strictly) {
        List<EditorDefinitionPiece> children = piece.getChildPieces();
        List<EditorDefinitionPiece> otherChildren = otherPiece.getChildPieces();
        if (children.size() != otherChildren.size()) {
            return false;
        }
        for (int i = 0; i < children.size(); i++) {
            if (!children.get(i).isEquivalent(otherChildren.get(i), strictly)) {
                return false;
            }
        }
        return true;
    }
}
