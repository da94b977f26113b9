package com.callazo.logicbuilder.foundation;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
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

    /** The grid line nearest to the value. */
    public static int snapToGrid(int value) {
        return snap(value);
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

    /**
     * Compares two logic lists: the same microblocks (by reference name, each of the same
     * definition and property values, and, inside multiblocks, the same logic), wires, labels and
     * figures, list B's items lying at list A's places moved by the offset. Each difference is
     * reported; success is reported when there is none.
     */
    public static void compareLogicLists(LogicList logicListA, LogicList logicListB, Point offset, LogicListCompareInteraction interaction) {
        if (compareLogicListsQuietly(logicListA, logicListB, offset, interaction))
            interaction.sucess();
    }

    private static boolean compareLogicListsQuietly(LogicList logicListA, LogicList logicListB, Point offset, LogicListCompareInteraction interaction) {
        boolean same = compareCount("microblocks", logicListA.getMicroblocks().size(), logicListB.getMicroblocks().size(), interaction)
                & compareCount("wires", logicListA.getWires().size(), logicListB.getWires().size(), interaction)
                & compareCount("labels", logicListA.getLabels().size(), logicListB.getLabels().size(), interaction)
                & compareCount("figures", logicListA.getFigures().size(), logicListB.getFigures().size(), interaction);
        for (Microblock microblockA : logicListA.getMicroblocks()) {
            Microblock microblockB = logicListB.getMicroblock(microblockA.getReferenceName());
            if (microblockB == null) {
                interaction.reportMismatch("Microblock '" + microblockA.getReferenceName() + "' is missing");
                same = false;
            } else if (!microblockA.getDefinitionName().equals(microblockB.getDefinitionName())) {
                interaction.reportMismatch("Microblock '" + microblockA.getReferenceName() + "' is a " + microblockA.getDefinitionName() + " and a " + microblockB.getDefinitionName());
                same = false;
            } else {
                same &= compareLocation("Microblock", microblockA.getReferenceName(), microblockA.getLocation(), microblockB.getLocation(), offset, interaction);
                if (microblockA instanceof MicroblockInstance && !((MicroblockInstance) microblockA).arePropertiesEqual(microblockB)) {
                    interaction.reportMismatch("Microblock '" + microblockA.getReferenceName() + "' has other property values");
                    same = false;
                }
                if (microblockA.isMultiblock() && microblockB.isMultiblock())
                    same &= compareLogicListsQuietly(((Multiblock) microblockA).getLogicBlock().getLogicList(),
                            ((Multiblock) microblockB).getLogicBlock().getLogicList(), new Point(0, 0), interaction);
            }
        }
        for (Wire wireA : logicListA.getWires()) {
            Wire wireB = logicListB.getWire(wireA.getReferenceName());
            List<Point> joints = new ArrayList<Point>();
            for (Point joint : wireA.getJoints())
                joints.add(new Point(joint.x + offset.x, joint.y + offset.y));
            if (wireB == null || !joints.equals(wireB.getJoints())) {
                interaction.reportMismatch("Wire '" + wireA.getReferenceName() + "' is " + (wireB == null ? "missing" : "routed otherwise: " + wireB.getJoints()));
                same = false;
            }
        }
        for (Label labelA : logicListA.getLabels()) {
            Label labelB = logicListB.getLabel(labelA.getReferenceName());
            if (labelB == null) {
                interaction.reportMismatch("Label '" + labelA.getReferenceName() + "' is missing");
                same = false;
            } else
                same &= compareLocation("Label", labelA.getReferenceName(), labelA.getBounds().getLocation(), labelB.getBounds().getLocation(), offset, interaction);
        }
        for (Figure figureA : logicListA.getFigures()) {
            Figure figureB = logicListB.getFigure(figureA.getReferenceName());
            if (figureB == null) {
                interaction.reportMismatch("Figure '" + figureA.getReferenceName() + "' is missing");
                same = false;
            } else
                same &= compareLocation("Figure", figureA.getReferenceName(), figureA.getBounds().getLocation(), figureB.getBounds().getLocation(), offset, interaction);
        }
        return same;
    }

    private static boolean compareCount(String what, int countA, int countB, LogicListCompareInteraction interaction) {
        if (countA == countB)
            return true;
        interaction.reportMismatch("The lists hold " + countA + " and " + countB + " " + what);
        return false;
    }

    private static boolean compareLocation(String what, String referenceName, Point locationA, Point locationB, Point offset,
                                           LogicListCompareInteraction interaction) {
        if (locationB.equals(new Point(locationA.x + offset.x, locationA.y + offset.y)))
            return true;
        interaction.reportMismatch(what + " '" + referenceName + "' lies at " + locationA + " and " + locationB);
        return false;
    }
}
