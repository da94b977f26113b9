package com.callazo.logicbuilder.foundation;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;

/**
 * Helpers for placing and painting things on the logic page.
 */
public class Utility {

    /** Items on the logic page sit on a grid of this many pixels. */
    public static final int GRID_SIZE = 8;

    /** Half the width of a selection handle, and of the area a connector collides in. */
    private static final int HANDLE_HALF_SIZE = 2;

    private Utility() {
    }

    /**
     * Moves the point to the nearest grid point.
     */
    public static void snapPointToGrid(Point point) {
        point.setLocation(snap(point.x), snap(point.y));
    }

    private static int snap(int value) {
        return Math.round(value / (float) GRID_SIZE) * GRID_SIZE;
    }

    /**
     * Paints a small square selection handle centred on the point, in the current color.
     */
    public static void paintHandle(Graphics2D graphics, int x, int y) {
        graphics.fillRect(x - HANDLE_HALF_SIZE, y - HANDLE_HALF_SIZE, 2 * HANDLE_HALF_SIZE + 1, 2 * HANDLE_HALF_SIZE + 1);
    }

    /**
     * Sets the rectangle to the small square around a connection point that other items may not
     * overlap.
     */
    public static void setCollisionRectangle(Point point, Rectangle collisionRectangle) {
        collisionRectangle.setBounds(point.x - HANDLE_HALF_SIZE, point.y - HANDLE_HALF_SIZE, 2 * HANDLE_HALF_SIZE + 1, 2 * HANDLE_HALF_SIZE + 1);
    }

    /**
     * @return the extension of the file name without its dot ("png" for "icon.png"), or an empty
     *         text when the name has none.
     */
    public static String getFileNameExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * True when the file name ends with the extension, ignoring case. The extension may be given
     * with or without its leading dot.
     */
    public static boolean hasExtension(String fileName, String extension) {
        String dotted = extension.startsWith(".") ? extension : "." + extension;
        return fileName.length() > dotted.length() && fileName.toLowerCase().endsWith(dotted.toLowerCase());
    }

    /** True when the file name has an extension of any of the filters. */
    public static boolean hasExtension(String fileName, List<FileFilterEx> fileFilters) {
        for (FileFilterEx fileFilter : fileFilters) {
            for (String extension : fileFilter.getExtensions()) {
                if (hasExtension(fileName, extension))
                    return true;
            }
        }
        return false;
    }

    /** The file name without its last extension (the name itself when it has none). */
    public static String getFileNameMinusExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot <= 0 ? fileName : fileName.substring(0, dot);
    }

    /** Logs a progress message of the builder (reading, saving). */
    public static void logMessage(String message) {
        java.util.logging.Logger.getLogger("com.callazo.logicbuilder").info(message);
    }

    /** Logs a message of the builder to the given log (the foundation's). */
    public static void logMessage(java.util.logging.Logger logger, String message) {
        logger.info(message);
    }
}
