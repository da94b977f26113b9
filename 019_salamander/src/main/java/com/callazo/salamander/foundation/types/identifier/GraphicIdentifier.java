package com.callazo.salamander.foundation.types.identifier;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Declaration order is the version order that whichIsLatest relies on. New identifiers must be
 * added after the ones they supersede.
 */
public enum GraphicIdentifier {
    base("version 3"),
    version4("version 4"),
    ;
    private String displayName;

    GraphicIdentifier(String displayName) {
        this.displayName = displayName;
    }

    public static List<GraphicIdentifier> getAll() {
        // Fixed-size list: the getUnusedIdentifiers methods copy it before removing, because
        // remove on this list would throw.
        return Arrays.asList(GraphicIdentifier.values());
    }

    /**
     * Inspects the given EquipmentDef and returns a list of GraphicIdentifiers that are
     * in use (i.e., defined for use in this EquipmentDef).
     *
     * @param equipmentDef the EquipmentDef to be interrogated.
     *
     * @return a List of GraphicIdentifiers in use for this EquipmentDef.
     */
    public static List<GraphicIdentifier> getUsedIdentifiers(EquipmentDef equipmentDef) {
        // One entry per graphic, in the order of the graphics list. Duplicates stay if several
        // graphics share an identifier.
        List<GraphicIdentifier> graphicIdentifiers = new ArrayList<>();
        List<GraphicDef> graphicDefs = equipmentDef.getGraphics();
        for (GraphicDef graphicDef : graphicDefs) {
            graphicIdentifiers.add(graphicDef.getIdentifier());
        }
        return graphicIdentifiers;
    }

    /**
     * Returns a list of all GraphicIdentifiers that are not defined for this EquipmentDef.
     *
     * @param equipmentDef the EquipmentDef that may or may not have GraphicIdentifier defined for it.
     * @return a List of the GraphicIdentifiers that are not defined for the given EquipmentDef.
     */
    public static List<GraphicIdentifier> getUnusedIdentifiers(EquipmentDef equipmentDef) {
        // Each constant appears once in the copy, so a repeated identifier among the graphics
        // removes nothing more. remove(Object) just returns false.
        List<GraphicIdentifier> unusedIdentifiers = new ArrayList<>(GraphicIdentifier.getAll());

        List<GraphicDef> equipmentGraphics = equipmentDef.getGraphics();
        for (GraphicDef graphicDef : equipmentGraphics) {
            unusedIdentifiers.remove(graphicDef.getIdentifier());
        }

        return unusedIdentifiers;
    }

    /**
     * Returns a list of all GraphicIdentifiers that are not defined for this ICEDef.
     *
     * @param iceDef the ICEDef that may or may not have GraphicIdentifiers defined for it.
     * @return a List of the GraphicIdentifiers that are not defined for the given ICEDef.
     */
    public static List<GraphicIdentifier> getUnusedIdentifiers(ICEDef iceDef) {
        List<GraphicIdentifier>unusedIdentifiers = new ArrayList<>(GraphicIdentifier.getAll());

        List<GraphicDef> iceGraphics = iceDef.getGraphicDefs();
        for (GraphicDef graphicDef : iceGraphics) {
            unusedIdentifiers.remove(graphicDef.getIdentifier());
        }

        return unusedIdentifiers;
    }

    /**
     * Returns a list of all GraphicIdentifiers that are not defined for this OptionDef.
     *
     * @param optionDef the OptionDef that may or may not have GraphicIdentifiers defined for it.
     * @return a List of the GraphicIdentifiers that are not defined for the given OptionDef.
     */
    public static List<GraphicIdentifier> getUnusedIdentifiers(OptionDef optionDef) {
        List<GraphicIdentifier> unusedIdentifiers = new ArrayList<>(GraphicIdentifier.getAll());

        List<GraphicDef> optionGraphics = optionDef.getGraphicDefs();
        for (GraphicDef graphicDef : optionGraphics) {
            unusedIdentifiers.remove(graphicDef.getIdentifier());
        }

        return unusedIdentifiers;
    }

    /**
     * Returns whether the identifier string passed represents a valid GraphicIdentifier.
     *
     * @param identifierAsString the String representation of a potential GraphicIdentifier.
     *
     * @return true if the String represents a valid GraphicIdentifier, false otherwise.
     */
    public static boolean isIdentifierSupported(String identifierAsString) {
        // Matches toString(), which is the constant name rather than the display name. "version4"
        // is supported but "version 4" is not. The match is case-sensitive, and null gives false.
        List<GraphicIdentifier> identifiers = GraphicIdentifier.getAll();
        for (GraphicIdentifier identifier : identifiers) {
            if (identifier.toString().equals(identifierAsString)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Given a collection of GraphicIdentifiers, determine which one is the latest one.
     *
     * @param identifiers the GraphicIdentifiers to interrogate
     *
     * @return the GraphicIdentifier with the highest ordinal, or null if the collection is empty.
     */
    public static GraphicIdentifier  whichIsLatest(Collection<GraphicIdentifier> identifiers) {
        GraphicIdentifier latest = null;
        for (GraphicIdentifier identifier : identifiers) {
            // Compares ordinals, so a later declaration counts as newer. A null element in the
            // collection throws NullPointerException.
            if (latest == null || identifier.ordinal() > latest.ordinal()) {
                latest = identifier;
            }
        }
        return latest;
    }

    public String getDisplayName() {
        return displayName;
    }
}
