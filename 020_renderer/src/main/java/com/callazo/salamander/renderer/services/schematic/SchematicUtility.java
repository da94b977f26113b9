package com.callazo.salamander.renderer.services.schematic;

import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;

import java.util.List;

/**
 * The layer rules the schematic writers share. A schematic's shapes sit on named layers:
 * <ul>
 * <li>"frame": the drawing frame, removed when asked to remove the frame;</li>
 * <li>"specification": shown only in a schematic made for a specification;</li>
 * <li>"user_definedN" (N from 1): the slot of the Nth user point, removed when the equipment has
 * fewer user points;</li>
 * <li>the reference name of one of the equipment's ICEs: removed when that ICE is not selected;</li>
 * <li>any other name: always shown.</li>
 * </ul>
 */
public class SchematicUtility {

    public static final String FRAME_LAYER = "frame";
    public static final String SPECIFICATION_LAYER = "specification";
    public static final String USER_DEFINED_PREFIX = "user_defined";

    private SchematicUtility() {
    }

    public static boolean shouldRemoveLayer(Equipment equipment, String layerName, PointList userPoints,
                                            boolean isCSB, boolean removeFrame) {
        String name = layerName.trim();
        if (name.equalsIgnoreCase(FRAME_LAYER)) {
            return removeFrame;
        }
        if (name.equalsIgnoreCase(SPECIFICATION_LAYER)) {
            return !isCSB;
        }
        if (name.startsWith(USER_DEFINED_PREFIX)) {
            return getPointFromLayerName(name, userPoints) == null;
        }
        for (ICE ice : equipment.getAllIces()) {
            if (name.equals(ice.getReferenceName())) {
                return !ice.isSelected();
            }
        }
        return false;
    }

    /**
     * The user point a "user_definedN" layer stands for (the Nth, counted from 1), or null when
     * the name has no number or there is no such point. Characters other than digits around the
     * number ("user_defined_2") are ignored.
     */
    public static Point getPointFromLayerName(String layerName, PointList userPoints) {
        if (userPoints == null) {
            return null;
        }
        String digits = layerName.substring(USER_DEFINED_PREFIX.length()).replaceAll("[^0-9]", "");
        if (digits.length() == 0 || digits.length() > 9) {
            return null;
        }
        int number = Integer.parseInt(digits);
        List<Point> points = userPoints.getPoints();
        if (number < 1 || number > points.size()) {
            return null;
        }
        return points.get(number - 1);
    }
}
