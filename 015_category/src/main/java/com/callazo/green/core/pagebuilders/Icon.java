package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The icons the web UI shows for nodes: a node's own icon when its attribute alticon names one
 * (a PNG below /_common/lvl5/skin/graphics/alticons), else the icon of its node type
 * (/_common/lvl5/skin/graphics/type/&lt;type name&gt;.gif).
 */
public class Icon {
    static final String TYPE_ICONS = "/_common/lvl5/skin/graphics/type/";
    static final String ALT_ICONS = "/_common/lvl5/skin/graphics/alticons/";

    private Icon() {
    }

    public static String getIconUrl(CoreNode node) {
        String alt = node.getAttribute(CoreNodeConstants.ALT_ICON, "").trim();
        if (!alt.isEmpty())
            return getAltIconUrl(alt);
        return TYPE_ICONS + NodeType.toString(node.getNodeType()) + ".gif";
    }

    /** The icon of a node whose node cannot be found: the node type icon "default". */
    public static String getDefaultIconUrl() {
        return TYPE_ICONS + "default.gif";
    }

    public static String getAltIconUrl(String name) {
        return ALT_ICONS + name + ".png";
    }

    private static File altIconFile(String name) {
        return new File(CJProduct.getWebrootDir(), ALT_ICONS.substring(1) + name + ".png");
    }

    public static boolean hasAltIconFile(String name) {
        return altIconFile(name).isFile();
    }

    /** Writes the image as the node icon of the name. */
    public static void createAltIconFile(String name, BufferedImage image) {
        File file = altIconFile(name);
        try {
            java.nio.file.Files.createDirectories(file.getParentFile().toPath());
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            CJProduct.logFault("Cannot write icon " + file, e);
        }
    }

    /** Makes sure the directory of the node icons is there. */
    public static void checkForDefaultIcons() {
        File dir = altIconFile("x").getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
            CJProduct.logFault("Cannot create " + dir);
    }
}
